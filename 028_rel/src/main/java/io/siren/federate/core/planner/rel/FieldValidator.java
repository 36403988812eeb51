/*
 * Checks the fields of a relation's row type against a search-side capability. A relation with
 * failing fields is rejected with an IllegalArgumentException listing every failing field, and the
 * join factories call these checks before building a join.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory.ElasticsearchJavaType;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;

/**
 * Only fields whose type is an ElasticsearchJavaType are checked. Fields of any other type always pass.
 */
public class FieldValidator {

    public static void requireSearchable(RelNode node) {
        validateFields(node, ElasticsearchJavaType::isIndexed, "Fields [%s] are not searchable");
    }

    public static void requireAggregatable(RelNode node) {
        validateFields(node, ElasticsearchJavaType::isAggregatable, "Fields [%s] are not aggregatable");
    }

    private static void validateFields(RelNode node, Function<ElasticsearchJavaType, Boolean> validator, String errorMessage) {
        // The set is created only on the first failure, and all fields are scanned before
        // throwing. The HashSet leaves name order in the message unspecified, so if fields a and b
        // fail the message reads either "Fields [a, b] ..." or "Fields [b, a] ...".
        Set<String> fieldsInError = null;
        for (RelDataTypeField relDataTypeField : node.getRowType().getFieldList()) {
            if (relDataTypeField.getType() instanceof ElasticsearchJavaType) {
                ElasticsearchJavaType metadataType = (ElasticsearchJavaType) relDataTypeField.getType();
                if (validator.apply(metadataType) == false) {
                    if (fieldsInError == null) {
                        fieldsInError = new HashSet<>();
                    }
                    fieldsInError.add(relDataTypeField.getName());
                }
            }
        }
        if (fieldsInError != null) {
            throw new IllegalArgumentException(String.format(errorMessage, fieldsInError.stream().collect(Collectors.joining(", "))));
        }
    }
}
