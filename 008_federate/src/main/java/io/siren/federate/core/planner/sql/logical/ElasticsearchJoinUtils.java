package io.siren.federate.core.planner.sql.logical;

import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory.ElasticsearchJavaType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;

/**
 * Checks on the inputs of a logical join, used to tell whether a join algorithm can run it. Each
 * collect method adds one error a rejected top-level field of the input to the given set (created
 * on the first error), and returns it: a null result means that no field was rejected. Reserved
 * fields and range fields are never rejected.
 */
public final class ElasticsearchJoinUtils {

    private ElasticsearchJoinUtils() {
    }

    /**
     * Rejects the fields of the given type.
     */
    public static Set<String> collectTypeErrors(RelNode node, Class<? extends FieldType2> type, Set<String> errors) {
        return collectErrors(node, mt -> !mt.getJavaClass().equals(type), errors,
                "Field [%s] of type [" + type.getSimpleName() + "] is not supported");
    }

    /**
     * Rejects the runtime fields of the given type.
     */
    public static Set<String> collectNestedTypeErrors(RelNode node, Class<? extends FieldType2> type, Set<String> errors) {
        return collectErrors(node, mt -> !mt.isRuntimeField() || !mt.getJavaClass().equals(type), errors,
                "Field [%s] is a runtime field of type [" + type.getSimpleName() + "]");
    }

    /**
     * Rejects the fields that are not indexed: an index join looks their values up in the index.
     */
    public static Set<String> collectIndexJoinErrors(RelNode node, Set<String> errors) {
        return collectErrors(node, ElasticsearchJavaType::isIndexed, errors, "Field [%s] is not indexed");
    }

    /**
     * Rejects the runtime fields.
     */
    public static Set<String> collectFieldErrors(RelNode node, Set<String> errors) {
        return collectErrors(node, mt -> !mt.isRuntimeField(), errors, "Field [%s] is a runtime field");
    }

    /**
     * Rejects the fields that are not aggregatable: their values are read from the doc values.
     */
    public static Set<String> collectProjectionErrors(RelNode node, Set<String> errors) {
        return collectErrors(node, ElasticsearchJavaType::isAggregatable, errors, "Field [%s] is not aggregatable");
    }

    /**
     * True when every field of the input is the _id field or an alias of it.
     */
    public static boolean isIdJoin(RelNode node) {
        final List<RelDataTypeField> fields = node.getRowType().getFieldList();
        return !fields.isEmpty() && fields.stream().allMatch(field -> field.getType() instanceof ElasticsearchJavaType mt
                && mt.getJavaClass().equals(FieldType2.IdType.class));
    }

    /**
     * The table of a table function scan.
     */
    public static ElasticsearchTable getElasticsearchTable(RelNode node) {
        if (node instanceof LogicalTableFunctionScan scan) {
            return scan.getIndexTable();
        }
        throw new IllegalArgumentException(String.format("Unexpected instance of %s. This method only supports instances of %s.",
                node.getClass().getSimpleName(), LogicalTableFunctionScan.class.getSimpleName()));
    }

    private static Set<String> collectErrors(RelNode node, Predicate<ElasticsearchJavaType> validator, Set<String> errors,
                                             String errorFormat) {
        for (RelDataTypeField field : node.getRowType().getFieldList()) {
            if (ElasticsearchTable.isReservedField(field.getName())) {
                continue;
            }
            if (field.getType() instanceof ElasticsearchJavaType mt && !FieldType2.isRangeType(mt.getJavaClass())
                    && !validator.test(mt)) {
                if (errors == null) {
                    errors = new HashSet<>();
                }
                errors.add(String.format(errorFormat, field.getName()));
            }
        }
        return errors;
    }
}
