/*
 * Walks a plan against schemas collected earlier. For each node, it writes the types of the inner
 * fields of federate object runtime fields into the node's field registry. A node's schema is
 * found by its Dewey path string, which must equal the alias of one given schema. Objects in the
 * node's own registry are resolved from that registry, falling back to the child schemas when an
 * inner field is absent. Projected names the node lacks but a child defines as a federate object
 * are resolved from each child under qualified names. Each inner type is stored in the object's
 * metadata map and as a dotted field in the node's registry, and conflicting types throw
 * IllegalStateException.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.aqp.fields.FederateObjectFields;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.FieldCapsRegistry;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;
import io.siren.federate.core.planner.aqp.resolve.schema.Schema;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;

/**
 * Merges the types of federate object fields and of their inner fields, taken from a node's own schema and from
 * the schemas of its children, into a single and consistent representation.
 */
public final class FieldSchemaMerger implements PlanVisitor<Schema> {

    private final Map<String, Schema> schemasByAlias;

    private FieldSchemaMerger(Schema[] schemas) {
        // Schemas sharing an alias keep the first one, so a duplicate never causes an exception
        // here.
        this.schemasByAlias = Arrays.stream(schemas)
                .collect(Collectors.toMap(Schema::getAlias, Function.identity(), (first, second) -> first));
    }

    /**
     * The visit mutates the registries in place. Each finish callback returns the node's schema,
     * which its parent receives in childrenSchemas.
     */
    public static void apply(Schema[] schemas, ParserNode node) {
        FieldSchemaMerger visitor = new FieldSchemaMerger(schemas);
        node.accept(visitor);
    }

    @Override
    public Schema finishQueryJoin(SearchNode node, List<Schema> childrenSchemas) {
        return mergeNode(node, childrenSchemas);
    }

    @Override
    public Schema finishAggsJoin(AggsJoinRequestNode node, List<Schema> childrenSchemas) {
        return mergeNode(node, childrenSchemas);
    }

    @Override
    public Schema finishSearch(IndexedSearchNode node, List<Schema> childrenSchemas) {
        return mergeNode(node, childrenSchemas);
    }

    /**
     * An object counts only when it is a runtime field of type federate_object; mapped object
     * fields are skipped.
     */
    private static boolean isFederateObject(FieldCapsRegistry.FieldMetadata fieldMetadata) {
        return fieldMetadata.isRuntimeField() && "federate_object".equals(fieldMetadata.getType());
    }

    private Schema mergeNode(IndexedSearchNode node, List<Schema> childrenSchemas) {
        Schema nodeSchema = schemasByAlias.get(node.getDeweyPathString());
        if (nodeSchema == null) {
            throw new IllegalStateException("Unknown schema with alias " + node.getDeweyPathString());
        }
        FieldCapsRegistry indexSchema = nodeSchema.getFieldRegistry();
        // Names that are a federate object on at least one index of this node.
        Set<String> objFields = indexSchema.getFieldNames().stream()
                .filter(field -> indexSchema.getFieldMetadata(field).values().stream().anyMatch(FieldSchemaMerger::isFederateObject))
                .collect(Collectors.toSet());

        // A null namespace starts names at the top level. With isProjected false, inner fields are
        // looked up by their bare names, with the node's own registry as both source and target.
        for (String fieldName : objFields) {
            propagateObject(
                    null,
                    fieldName,
                    indexSchema,
                    childrenSchemas,
                    indexSchema,
                    false);
        }

        // Projected names with no metadata in this node, kept only when some child defines them as
        // a federate object.
        Set<String> projObjField = indexSchema.getProjectFields().stream()
                .map(ProjectField::getName)
                .filter(fieldName -> indexSchema.getFieldMetadata(fieldName).isEmpty())
                .filter(fieldName -> childrenSchemas.stream()
                        .anyMatch(childSchema -> childSchema.getFieldRegistry().getFieldMetadata(fieldName).values().stream()
                                .anyMatch(FieldSchemaMerger::isFederateObject)))
                .collect(Collectors.toSet());
        for (String fieldName : projObjField) {
            for (Schema childSchema : childrenSchemas) {
                // Each child's registry is the source, with no further fallback. Types are written
                // into this node's registry under qualified names.
                propagateObject(
                        null,
                        fieldName,
                        childSchema.getFieldRegistry(),
                        Collections.emptyList(),
                        indexSchema,
                        true);
            }
        }

        return nodeSchema;
    }

    private void propagateObject(String namespace,
                                 String objName,
                                 FieldCapsRegistry fromSchema,
                                 List<Schema> childrenSchemas,
                                 FieldCapsRegistry toSchema,
                                 boolean isProjected) {
        // In projected mode, the lookup name includes the namespace: namespace "o" with objName
        // "p" looks up "o.p", otherwise just "p".
        String lookupName = isProjected ? qualify(namespace, objName) : objName;
        fromSchema.getFieldMetadata(lookupName).forEach((indexName, fieldMetadata) -> {
            // Inner field names come from the runtime definition found for each index on which the
            // object is defined.
            List<String> objFieldNames = FederateObjectFields.childNames(objName, fieldMetadata.getRuntimeField());
            for (String fieldName : objFieldNames) {
                // Each inner name first gets the unknown_field_type placeholder, which
                // recordFieldType accepts being replaced by any type. This resets any type written
                // earlier to that map.
                fieldMetadata.getMetadata().put(fieldName, "unknown_field_type");
                Map<String, FieldCapsRegistry.FieldMetadata> indexToSubFieldMetadata = fromSchema.getFieldMetadata(
                        isProjected ? qualify(lookupName, fieldName) : fieldName
                );
                // When the source registry knows the inner field, only its entry for the same
                // index is used. Otherwise, every entry for that name in every child registry
                // fills it in, whatever the child index.
                if (!indexToSubFieldMetadata.isEmpty()) {
                    if (indexToSubFieldMetadata.containsKey(indexName)) {
                        FieldCapsRegistry.FieldMetadata subFieldMetadata = indexToSubFieldMetadata.get(indexName);
                        recordFieldType(qualify(namespace, objName), fieldName, subFieldMetadata.getType(), toSchema, indexName, fieldMetadata);
                        if (isFederateObject(subFieldMetadata)) {
                            // Recurses with the qualified object name as namespace. Object "a"
                            // holding object "b" with field "c" records "a.b.c".
                            propagateObject(qualify(namespace, objName), fieldName, fromSchema, childrenSchemas, toSchema, isProjected);
                        }
                    }
                } else {
                    for (Schema childSchema : childrenSchemas) {
                        FieldCapsRegistry childIndexSchema = childSchema.getFieldRegistry();
                        childIndexSchema.getFieldMetadata(fieldName).forEach((childIndexName, subFieldMetadata) -> {
                            recordFieldType(qualify(namespace, objName), fieldName, subFieldMetadata.getType(), toSchema, indexName, fieldMetadata);
                            if (isFederateObject(subFieldMetadata)) {
                                propagateObject(qualify(namespace, objName), fieldName, childIndexSchema, Collections.emptyList(), toSchema, isProjected);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Joins with a dot unless the prefix is null or empty: qualify(null,"x") gives "x" and
     * qualify("a","x") gives "a.x".
     */
    private static String qualify(String prefix, String name) {
        return Strings.isNullOrEmpty(prefix) ? name : String.join(".", prefix, name);
    }

    private static void recordFieldType(String objName,
                                        String fieldName,
                                        String type,
                                        FieldCapsRegistry toSchema,
                                        String toIndex,
                                        FieldCapsRegistry.FieldMetadata toMetadata) {
        String fullFieldName = qualify(objName, fieldName);
        // put returns the earlier type. A real earlier type that differs from the new one is a
        // conflict, such as "keyword" then "long" for "a.b".
        String prevType = toMetadata.getMetadata().put(fieldName, type);
        if (!"unknown_field_type".equals(prevType) && !prevType.equals(type)) {
            throw new IllegalStateException("Mismatching types for [%s]. Type was [%s] but now is [%s]".formatted(fullFieldName, prevType, type));
        }
        // Registers the dotted field for this index in the target registry, with metadata built
        // from the object's metadata and the inner type.
        toSchema.putMetadata(fullFieldName, toIndex, new FieldCapsRegistry.FieldMetadata(toMetadata, type));
    }
}
