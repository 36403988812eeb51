/*
 * Fills in a federate_object runtime field definition for one join query. It finds the field's
 * "fields" parameter in the join query tree, copies that list into the definition, and builds an
 * "objects" map that gives, for the object and each nested federate_object inside it, the names
 * and types of its sub-fields. update drives the work; FieldsParamFinder does the tree search,
 * collectNestedObjects handles the top-level object and collectChildObjects recurses into child
 * objects. Field types come from plannerTypes, looked up by the dewey path of the join query that
 * declares each object.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.aqp.resolve.type.JavaTypeFactory2;
import io.siren.federate.core.planner.aqp.runtime.RuntimeMappingUpdater;
import io.siren.federate.core.planner.aqp.parser.QueryVisitor;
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

public class RuntimeFieldUpdater implements RuntimeMappingUpdater {

    /**
     * Error text for a federate_object field with no fields list; for "author" it reads
     * "[federate_object] Runtime field [author] is missing the fields parameter".
     */
    private static final Function<String, String> missingFieldMessage =
            fieldName -> String.format("[%s] Runtime field [%s] is missing the %s parameter",
                    "federate_object", fieldName, "fields");
    /**
     * Join query searched for the definition of each field passed to update.
     */
    private final JoinQueryBuilder joinQuery;
    /**
     * Resolves a field's planner type from the dewey path of the join that declares it; each
     * resolved type must be a FieldMetadataType.
     */
    private final BiFunction<DeweyPath, String, RelDataType> plannerTypes;

    public RuntimeFieldUpdater(final JoinQueryBuilder queryBuilder,
                               final BiFunction<DeweyPath, String, RelDataType> plannerTypes) {
        this.joinQuery = queryBuilder;
        this.plannerTypes = plannerTypes;
    }

    @Override
    public void update(final String fieldName, final Map<String, Object> runtimeField) {
        // One finder serves the whole update, recursion included; this works because each
        // findFieldsParam call resets its state and returns its result as a record before the next
        // search starts.
        final FieldsParamFinder fieldsParamGetter = new FieldsParamFinder();
        final FieldsParam queryFieldsParam = fieldsParamGetter.findFieldsParam(joinQuery, fieldName);
        // A field with no federate_object definition anywhere in the join tree is rejected.
        if (queryFieldsParam == null) {
            throw new IllegalArgumentException(missingFieldMessage.apply(fieldName));
        }
        runtimeField.put("fields", queryFieldsParam.fields());
        // Keyed by object field name; each inner LinkedHashMap keeps the object's typed sub-fields
        // first, followed by markers for its child objects.
        final Map<String, LinkedHashMap<String, String>> nestedObjects = new HashMap<>();
        collectNestedObjects(nestedObjects, plannerTypes, fieldName, queryFieldsParam);
        collectChildObjects(fieldName, plannerTypes, queryFieldsParam, fieldsParamGetter, nestedObjects);
        runtimeField.put("objects", nestedObjects);
    }

    private static void collectNestedObjects(final Map<String, LinkedHashMap<String, String>> nestedObjects,
                                             final BiFunction<DeweyPath, String, RelDataType> plannerTypes,
                                             final String objectFieldName,
                                             final FieldsParam queryFieldsParam) {
        // Adds the fields of the top-level object
        final DeweyPath joinDeweyPath = queryFieldsParam.query().getDeweyPath();
        // The type is looked up under the dewey path of the join that declares the object, which
        // may be a nested join rather than joinQuery itself.
        final RelDataType fieldRelDataType = plannerTypes.apply(joinDeweyPath, objectFieldName);
        RuntimeFieldUpdater.addObjectFields(objectFieldName, fieldRelDataType, nestedObjects);
    }


    private static void collectChildObjects(final String parent,
                                            final BiFunction<DeweyPath, String, RelDataType> plannerTypes,
                                            final FieldsParam parentQueryFieldsParam,
                                            final FieldsParamFinder fieldsParamGetter,
                                            final Map<String, LinkedHashMap<String, String>> nestedObjects) {
        final JoinQueryBuilder query = parentQueryFieldsParam.query();
        final List<String> fields = parentQueryFieldsParam.fields();// fields at the level of query
        // Each listed field is searched for from the join that declared the parent; fields with no
        // federate_object definition yield null and are skipped.
        for (final String fieldName : fields) {
            final FieldsParam queryFieldsParam = fieldsParamGetter.findFieldsParam(query, fieldName);
            if (queryFieldsParam != null) {
                final DeweyPath joinDeweyPath = queryFieldsParam.query().getDeweyPath();
                final RelDataType fieldRelDataType = plannerTypes.apply(joinDeweyPath, fieldName);
                // The child is recorded under its parent as a federate_object marker, its typed
                // sub-fields are added under its own name, and the recursion then descends into
                // it.
                nestedObjects.computeIfAbsent(parent, k -> new LinkedHashMap<>()).put(fieldName, "federate_object");
                addObjectFields(fieldName, fieldRelDataType, nestedObjects);
                collectChildObjects(fieldName, plannerTypes, queryFieldsParam, fieldsParamGetter, nestedObjects);
            }
        }
    }

    /**
     * Adds the non-federate_object entries of an object type's field-type map under fieldName; a
     * non-object FieldMetadataType adds nothing, any other type throws, and a sub-field name
     * already present for that object throws ElasticsearchException.
     */
    private static void addObjectFields(final String fieldName, final RelDataType fieldRelDataType,
                                        final Map<String, LinkedHashMap<String, String>> nestedObjects) {
        if (fieldRelDataType instanceof JavaTypeFactory2.FieldMetadataType metadataType) {
            if (metadataType.isObject()) {
                metadataType.getFieldTypes().entrySet().stream()
                        .filter(entry -> !Objects.equals(entry.getValue(), "federate_object"))
                        .forEach(entry -> {
                            // The entry is created lazily, so an object whose type lists only
                            // federate_object members gets no entry here.
                            nestedObjects.computeIfAbsent(fieldName, k -> new LinkedHashMap<>());
                            if (nestedObjects.get(fieldName).put(entry.getKey(),
                                    entry.getValue()) != null) {
                                throw new ElasticsearchException(
                                        "Unexpected object runtime field collision: " + fieldName);
                            }
                        });
            }
        } else {
            throw new IllegalArgumentException("Invalid field data type: " + fieldRelDataType.getClass());
        }
    }

    /**
     * QueryVisitor that searches a query tree for the join whose source defines a federate_object
     * runtime field with the wanted name, stopping at the first match; it holds search state, so
     * one search must finish before the next starts.
     */
    private static class FieldsParamFinder implements QueryVisitor {

        /**
         * Name being searched for in the current search.
         */
        private String fieldName;
        /**
         * Join whose runtime mappings held the match; null until found.
         */
        private JoinQueryBuilder query;
        /**
         * Fields list of the match; null until found, and used as the found flag.
         */
        private List<String> fields;

        /**
         * Find the fields parameter by visiting the {@code query} and return it.
         *
         * @param queryBuilder the query to visit
         * @param fieldName    the name of the field to find
         * @return the found fields parameter, {@code null} if there was none
         */
        FieldsParam findFieldsParam(final QueryBuilder queryBuilder, final String fieldName) {
            // State from the previous search is cleared first, so a stale result cannot be
            // returned.
            this.fields = null;
            this.query = null;
            this.fieldName = fieldName;
            visitQuery(queryBuilder);
            return fields == null ? null : new FieldsParam(query, fields);
        }

        @Override
        public void visitJoinQuery(final JoinQueryBuilder joinQueryBuilder) {
            final SearchSourceBuilder source = joinQueryBuilder.getRequest().source();
            // Joins without a source are skipped, and once a match is found later joins are
            // ignored.
            if (source != null && fields == null) {
                // Support field name aliasing
                final String concreteFieldName = joinQueryBuilder.getProjectFields().stream()
                        .filter(AliasedProjectField.class::isInstance)
                        .map(AliasedProjectField.class::cast)
                        .filter(aliasedField -> fieldName.equals(aliasedField.getAlias().orElse("")))
                        .findFirst()
                        .map(ProjectField::getName)
                        .orElse(fieldName);
                // Only a map whose type is federate_object counts; any other mapping, or none,
                // sends the search into this join's own query.
                if (source.runtimeMappings().get(concreteFieldName) instanceof final Map body && "federate_object".equals(
                        body.get("type"))) {
                    //noinspection unchecked
                    fields = (List<String>) body.get("fields");
                    query = joinQueryBuilder;
                    // A federate_object definition without fields fails at once rather than
                    // falling back to a deeper join.
                    if (fields == null) {
                        throw new IllegalArgumentException(missingFieldMessage.apply(fieldName));
                    }
                } else {
                    visitQuery(source.query());
                }
            }
        }
    }

    /**
     * Pairs a found fields list with the join query that declared it, whose dewey path drives type
     * lookups.
     */
    private record FieldsParam(JoinQueryBuilder query,
                               List<String> fields) {
    }
}
