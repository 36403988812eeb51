/*
 * Completes a federate_object runtime field definition: it finds the matching runtime mapping
 * inside a join-query tree, copies its fields list, and builds an "objects" map from each object
 * field name to its sub-field names and types. Types come from a caller-supplied function keyed by
 * the Dewey path of the join query holding the definition and by the field name, and must be
 * Elasticsearch java types carrying meta. Listed fields that are themselves federate_object
 * definitions are followed recursively, each lookup starting from the join query where the parent
 * was found. One finder instance is reused, and each search resets its state.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.planner.join.QueryTreeVisitor;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ObjectRuntimeFields {

    /**
     * Message used both when no definition is found and when a definition has no fields list.
     */
    private static final Function<String, String> missingParamError = (fieldName) -> String.format(
            "[%s] Runtime field [%s] is missing the %s parameter", "federate_object", fieldName,
            "fields"); ;

    /**
     * Holds only static helpers.
     */
    private ObjectRuntimeFields() {
    }

    /**
     * Mutates runtimeField in place by adding the "fields" and "objects" keys; throws
     * IllegalArgumentException when no federate_object mapping exists for fieldName.
     */
    public static void populateRuntimeField(JoinQueryBuilder queryBuilder, String fieldName,
            Map<String, Object> runtimeField, BiFunction<DeweyPath, String, RelDataType> plannerTypes) {

        final FieldsParamFinder fieldsParamGetter = new FieldsParamFinder();
        FieldsParam queryFieldsParam = fieldsParamGetter.findFieldsParam(queryBuilder, fieldName);

        if (queryFieldsParam == null) {
            throw new IllegalArgumentException(missingParamError.apply(fieldName));
        }

        runtimeField.put("fields", queryFieldsParam.fields);

        // Keyed by object field name; each inner linked map keeps sub-fields in insertion order.
        final Map<String, LinkedHashMap<String, String>> nestedObjects = new HashMap<>();

        // The root must be registered first, because collectNestedFields writes into
        // the parent's entry. That entry is created there if the parent's meta has no entry
        // not typed federate_object.
        collectNestedObjects(nestedObjects, plannerTypes, fieldName, queryFieldsParam);
        collectNestedFields(fieldName, plannerTypes, queryFieldsParam, fieldsParamGetter, nestedObjects);
        
        runtimeField.put("objects", nestedObjects);
    }

    private static void collectNestedObjects(final Map<String, LinkedHashMap<String, String>> nestedObjects,
            BiFunction<DeweyPath, String, RelDataType> plannerTypes, String objectFieldName,
            FieldsParam queryFieldsParam) {
        
        // The type is looked up at the path of the join query holding the definition, not at the
        // top query's path.
        DeweyPath joinDeweyPath = queryFieldsParam.query.getDeweyPath();
        RelDataType fieldRelDataType = plannerTypes.apply(joinDeweyPath, objectFieldName);

        registerObjectField(objectFieldName, fieldRelDataType, nestedObjects);
    }

    /**
     * Depth-first walk over the parent's listed fields, each looked up from the parent's join
     * query. Only fields that are themselves federate_object definitions are recorded as children,
     * registered and recursed into. Plain fields are skipped here, since their types come from the
     * parent's meta.
     */
    private static void collectNestedFields(String parent, BiFunction<DeweyPath, String, RelDataType> plannerTypes,
            final FieldsParam parentQueryFieldsParam, final FieldsParamFinder fieldsParamGetter,
            final Map<String, LinkedHashMap<String, String>> nestedObjects) {
        
        final JoinQueryBuilder query = parentQueryFieldsParam.query;
        final List<String> fields = parentQueryFieldsParam.fields;
        
        for (String fieldName : fields) {
            FieldsParam queryFieldsParam = fieldsParamGetter.findFieldsParam(query, fieldName);
            if (queryFieldsParam != null) {
                final DeweyPath joinDeweyPath = queryFieldsParam.query.getDeweyPath();
                RelDataType fieldRelDataType = plannerTypes.apply(joinDeweyPath, fieldName);

                // Marks the child in the parent's entry; put silently overwrites an existing value
                // for that name, unlike registerObjectField.
                nestedObjects.computeIfAbsent(parent, k -> new LinkedHashMap<>()).put(fieldName, "federate_object");

                registerObjectField(fieldName, fieldRelDataType, nestedObjects);
                collectNestedFields(fieldName, plannerTypes, queryFieldsParam, fieldsParamGetter, nestedObjects);
            }
        }
    }

    /**
     * Copies every meta entry except federate_object ones into the field's entry. Example: meta
     * {a: keyword, b: federate_object} adds only a. A key already present raises
     * ElasticsearchException, so registering a name twice with overlapping meta fails.
     */
    private static void registerObjectField(String fieldName,
            RelDataType fieldRelDataType,
            final Map<String, LinkedHashMap<String, String>> nestedObjects) {
        if (fieldRelDataType instanceof ElasticsearchTypeFactory.ElasticsearchJavaType) {
            ElasticsearchTypeFactory.ElasticsearchJavaType meta = (ElasticsearchTypeFactory.ElasticsearchJavaType) fieldRelDataType;
            if (meta.hasMeta()) {
                meta.getMeta().entrySet().stream()
                        .filter(m -> !Objects.equals(m.getValue(), "federate_object"))
                        .forEach(m -> {
                            // The entry is created only when at least one non-object meta entry
                            // exists; otherwise collectNestedFields may create it later.
                            nestedObjects.computeIfAbsent(fieldName, k -> new LinkedHashMap<>());
                            if (nestedObjects.get(fieldName).put(m.getKey(), m.getValue()) != null) {
                                throw new ElasticsearchException(
                                        "Unexpected object runtime field collision: " + fieldName);
                            }
                        });
            }
        } else {
            // Any type other than an Elasticsearch java type is rejected.
            throw new IllegalArgumentException("Invalid field data type: " + fieldRelDataType.getClass());
        }
    }

    /**
     * Query visitor that finds the first join query defining the target field as a federate_object
     * runtime mapping; findFieldsParam resets its three fields before each search.
     */
    private static class FieldsParamFinder implements QueryTreeVisitor {
        private String targetFieldName;
        private JoinQueryBuilder matchedQuery;
        private List<String> fieldNames;

        /**
         * Returns null when no join query in the tree defines the mapping.
         */
        FieldsParam findFieldsParam(QueryBuilder queryBuilder, String fieldName) {
            this.fieldNames = null;
            this.matchedQuery = null;
            this.targetFieldName = fieldName;

            visitQuery(queryBuilder);
            return fieldNames == null ? null : new FieldsParam(matchedQuery, fieldNames);
        }

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            // Only join queries with a search source are inspected, and all later join queries are
            // skipped once a match is found.
            final SearchSourceBuilder source = joinQueryBuilder.getSearchRequest().source();

            if (source != null && fieldNames == null) {
                // Resolves an alias to its underlying field name. Example: a projected field
                // "user" aliased "owner", searched as "owner", looks up the runtime mapping
                // "user"; with no alias match the target name is used.
                final String concreteFieldName = joinQueryBuilder.getProjectedFields().stream()
                        .filter(AliasedProjectField.class::isInstance)
                        .map(AliasedProjectField.class::cast)
                        .filter(projectFieldBuilder -> targetFieldName.equals(projectFieldBuilder.getAlias().orElse("")))
                        .findFirst()
                        .map(io.siren.federate.core.index.query.ProjectField::getName)
                        .orElse(targetFieldName);

                // The instanceof test is also false when the mapping is absent, so the search
                // continues into the inner query.
                if (source.runtimeMappings().get(concreteFieldName) instanceof Map<?, ?>) {
                    Map<?, ?> body = (Map<?, ?>) source.runtimeMappings().get(concreteFieldName);

                    if ("federate_object".equals(body.get("type"))) {
                        // Unchecked cast; the fields value is assumed to be a list of strings.
                        fieldNames = (List<String>) body.get("fields");
                        matchedQuery = joinQueryBuilder;

                        if (fieldNames == null) {
                            throw new IllegalArgumentException(missingParamError.apply(targetFieldName));
                        }

                        // Stops here, so join queries nested under the matched one are not
                        // searched.
                        return;
                    }
                }
                // With no match, descends into this join's own inner query, reaching nested join
                // queries recursively.
                visitQuery(source.query());
            }
        }
    }

    /**
     * Pairs the join query where the definition was found with its fields list.
     */
    private static record FieldsParam(JoinQueryBuilder query, List<String> fields){};
}
