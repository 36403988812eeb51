/*
 * Walks a plan tree and enriches each aliased scan's index schema with the sub-fields of runtime
 * fields typed federate_object. propagate indexes the given schemas by alias and hands a visitor
 * to the tree; each visit looks up the node's schema and expands object fields for every mapped or
 * queried field name through ObjectFieldExpander. Each expanded sub-field's type is taken from the
 * node's own schema for the same index, or, when the node lacks that sub-field, searched in the
 * child schemas passed to the visit. Found sub-fields are written back into the node's schema as
 * dotted fields and into the object field's type map, so the schemas are changed in place.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.index.IndexSchema;
import io.siren.federate.core.index.query.QueryField;
import io.siren.federate.core.planner.calcite.field.ObjectFieldExpander;
import io.siren.federate.core.planner.plan.AliasedScan;
import io.siren.federate.core.planner.plan.PlanNode;
import io.siren.federate.core.planner.plan.PlanTree;
import io.siren.federate.core.planner.plan.PlanVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SchemaPropagator implements PlanVisitor<ElasticsearchSchema> {

    /**
     * When two schemas share an alias, the merge function keeps the first one in the array.
     */
    private final Map<String, ElasticsearchSchema> schemasByAlias;

    private SchemaPropagator(ElasticsearchSchema[] schemas) {
        this.schemasByAlias = Arrays.stream(schemas)
                .collect(Collectors.toMap(
                        ElasticsearchSchema::getAlias,
                        Function.identity(),
                        (existing, duplicate) -> existing
                ));
    }

    /**
     * The visitor's return values are discarded; only the in-place updates of the schemas in the
     * array matter.
     */
    public static void propagate(ElasticsearchSchema[] schemas, PlanTree node) {
        SchemaPropagator visitor = new SchemaPropagator(schemas);
        node.accept(visitor);
    }

    /**
     * Both overloads resolve by alias, so a visited node whose alias has no schema ends in
     * IllegalStateException.
     */
    @Override
    public ElasticsearchSchema visit(PlanNode node, List<ElasticsearchSchema> childrenSchemas) {
        return resolveSchema(node, childrenSchemas);
    }

    @Override
    public ElasticsearchSchema visit(AliasedScan node, List<ElasticsearchSchema> childrenSchemas) {
        return resolveSchema(node, childrenSchemas);
    }

    /**
     * Mapped field names and query field names merged into a new set; a name in both appears once.
     */
    private Set<String> collectFieldNames(IndexSchema indexSchema) {
        return Stream.concat(
                indexSchema.getFieldNames().stream(),
                indexSchema.getQueryFields().stream().map(QueryField::getName)
        ).collect(Collectors.toSet());
    }

    private ElasticsearchSchema resolveSchema(AliasedScan node, List<ElasticsearchSchema> childrenSchemas) {
        ElasticsearchSchema nodeSchema = this.schemasByAlias.get(node.getAlias());
        if (nodeSchema == null) {
            throw new IllegalStateException("Unknown schema with alias " + node.getAlias());
        }

        IndexSchema indexSchema = nodeSchema.getIndexSchema();

        // Collecting into a separate set first means fields added by the updater are not expanded
        // again in this pass, and the schema's own collections are not iterated while they change.
        Set<String> schemaFields = collectFieldNames(indexSchema);

        for (String fieldName : schemaFields) {
            // The updater always writes into this node's schema, even when the type was found in a
            // child; for example object field "user" and sub-field "name" are added as "user.name"
            // with the object's metadata as base.
            visitField(indexSchema, fieldName, childrenSchemas, (indexName, type, objectFieldName, base) ->
                indexSchema.addField(
                        "%s.%s".formatted(fieldName, objectFieldName),
                        indexName,
                        new IndexSchema.FieldMetadata(base, type)
                )
            );
        }

        return nodeSchema;
    }

    private void visitField(
            IndexSchema indexSchema,
            String fieldName,
            List<ElasticsearchSchema> childrenSchemas,
            FieldUpdater updateSchema
    ) {
        // A non-empty map from index name to metadata means the field is defined here; otherwise
        // the same field is looked up in each child with an empty child list, so the search goes
        // only one level down. A null map would throw NullPointerException from this pattern
        // switch.
        switch (indexSchema.getFieldMetadata(fieldName)) {
            case Map<String, IndexSchema.FieldMetadata> indexFieldMetadata
                    when !indexFieldMetadata.isEmpty() -> {

                indexFieldMetadata.forEach((indexName, fieldMetadata) -> {
                    // Only runtime fields of type federate_object are expanded; every other field
                    // is left untouched.
                    if (fieldMetadata.isRuntime() && fieldMetadata.getType().equals("federate_object")) {
                        List<String> fields = ObjectFieldExpander.expand(
                                fieldName,
                                fieldMetadata.getProperties()
                        );
                        for (String oField : fields) {
                            visitObjectField(oField, indexName, fieldMetadata, indexSchema, childrenSchemas, updateSchema);
                        }
                    }
                });
            }
            case Map<String, IndexSchema.FieldMetadata> empty -> {
                for (ElasticsearchSchema childElasticsearchSchema : childrenSchemas) {
                    IndexSchema childIndexSchema = childElasticsearchSchema.getIndexSchema();
                    visitField(childIndexSchema, fieldName, Collections.emptyList(), updateSchema);
                }
            }
        }
    }

    private void visitObjectField(
            String oField,
            String indexName,
            IndexSchema.FieldMetadata fieldMetadata,
            IndexSchema indexSchema,
            List<ElasticsearchSchema> childrenSchemas,
            FieldUpdater updateSchema
    ) {
        // Set the type of the object field to unknown first
        fieldMetadata.getFieldTypes().put(oField, "unknown_field_type");

        // The placeholder type set above remains when no definition of the sub-field is found for
        // this index, so every expanded sub-field gets an entry in the object's type map.
        switch (indexSchema.getFieldMetadata(oField)) {
            case Map<String, IndexSchema.FieldMetadata> objectFieldMetadata
                    when !objectFieldMetadata.isEmpty() -> {

                // The type is only taken from metadata of the same index as the object field; a
                // definition under another index is ignored.
                if (objectFieldMetadata.containsKey(indexName)) {
                    String type = objectFieldMetadata.get(indexName).getType();
                    fieldMetadata.getFieldTypes().put(oField, type);
                    updateSchema.update(indexName, type, oField, fieldMetadata);
                }

            }
            case Map<String, IndexSchema.FieldMetadata> empty -> {
                // The node lacks the sub-field, so children are searched; this wrapping updater
                // prefixes the child's field name with oField, and the outer updater then prefixes
                // the parent field, so nested results keep their full dotted path.
                for (ElasticsearchSchema childNodeSchema : childrenSchemas) {
                    visitField(
                            childNodeSchema.getIndexSchema(),
                            oField,
                            Collections.emptyList(),
                            (childIndexName, type, childFieldName, base) ->
                                    updateSchema.update(
                                            childIndexName,
                                            type,
                                            "%s.%s".formatted(oField, childFieldName),
                                            base
                                    )
                    );
                }
            }
        }
    }

    @FunctionalInterface
    private interface FieldUpdater {
        void update(String indexName, String type, String fieldName, IndexSchema.FieldMetadata metadata);
    }
}
