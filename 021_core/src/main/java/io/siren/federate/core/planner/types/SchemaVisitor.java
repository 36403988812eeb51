/*
 * Walks a PlanTree and, at each filter and search node, completes the node's IndexSchema with the
 * subfields of federate_object fields. The schema for a node is found by its alias, fields of type
 * federate_object are expanded level by level through propagateFields, and each subfield type is
 * written both into the object's field-type map and into the schema as a dotted field. Subfields
 * missing locally, such as join keys, are taken from the children's schemas, and projected fields
 * that have no metadata of their own are filled in from children that mark them as objects.
 * Schemas are changed in place, and conflicting types for one subfield raise an
 * IllegalStateException.
 */
package io.siren.federate.core.planner.types;

import io.siren.federate.core.index.IndexSchema;
import io.siren.federate.core.index.IndexSchema.FieldMetadata;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.aqp.fields.FederateObjectFields;
import io.siren.federate.core.planner.rewrite.FilterNode;
import io.siren.federate.core.planner.rewrite.NodeVisitor;
import io.siren.federate.core.planner.rewrite.PlanTree;
import io.siren.federate.core.planner.rewrite.SearchNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;

/**
 * Visitor to push schema information and object fields to parent nodes
 */
public final class SchemaVisitor implements NodeVisitor<NodeSchema> {

    /**
     * Keyed by alias; when two schemas share an alias the merge function keeps the first.
     */
    private final Map<String, NodeSchema> schemasByAlias;

    private SchemaVisitor(final NodeSchema[] schemas) {
        this.schemasByAlias = Arrays.stream(schemas)
                .collect(Collectors.toMap(NodeSchema::alias, Function.identity(), (a, b) -> a));
    }

    /**
     * Entry point: builds the alias map and lets the tree drive the visit, which changes the given
     * schemas in place.
     */
    public static void apply(final NodeSchema[] schemas, final PlanTree node) {
        final SchemaVisitor visitor = new SchemaVisitor(schemas);
        node.accept(visitor);
    }

    @Override
    public NodeSchema visitFilter(final FilterNode node, final List<NodeSchema> childrenSchemas) {
        return buildSchema(node, childrenSchemas);
    }

    @Override
    public NodeSchema visitTable(final SearchNode node, final List<NodeSchema> childrenSchemas) {
        return buildSchema(node, childrenSchemas);
    }

    private static boolean hasFederateObject(final FieldMetadata fieldMetadata) {
        return fieldMetadata.isObject() && "federate_object".equals(fieldMetadata.getType());
    }

    /**
     * Fails fast on a node whose alias has no schema, since every later step reads the node's
     * IndexSchema.
     */
    private NodeSchema buildSchema(final SearchNode node, final List<NodeSchema> childrenSchemas) {
        final NodeSchema nodeSchema = schemasByAlias.get(node.alias());
        if (nodeSchema == null) {
            throw new IllegalStateException("Unknown schema with alias " + node.alias());
        }
        final IndexSchema indexSchema = nodeSchema.indexSchema();

        // in case of *nested* objects (nested.deep.obj), process from outer to innermost
        final Set<String> objFields = indexSchema.fieldNames().stream()
                .filter(n -> indexSchema.fieldsByIndex(n).values().stream()
                        .anyMatch(SchemaVisitor::hasFederateObject))
                .collect(Collectors.toSet());

        for (final String fieldName : objFields) {
            propagateFields(null, fieldName, indexSchema, childrenSchemas, indexSchema, false);
        }

        // Need to check also for fields that are projected but that don't have the object info
        final Set<String> projObjField = indexSchema.projectedFields().stream()
                .map(ProjectField::getName)
                .filter(n -> indexSchema.fieldsByIndex(n).isEmpty()) // only field without metadata
                .filter(n -> childrenSchemas.stream().anyMatch(
                        nodeSchema1 -> nodeSchema1.indexSchema().fieldsByIndex(n).values().stream()
                                .anyMatch(SchemaVisitor::hasFederateObject)))
                .collect(Collectors.toSet());
        for (final String fieldName : projObjField) {
            for (final NodeSchema childNodeSchema : childrenSchemas) {
                propagateFields(null, fieldName, childNodeSchema.indexSchema(), Collections.emptyList(),
                        indexSchema, true);
            }
        }

        return nodeSchema;
    }

    /**
     *
     * @param objName           The basic object name.
     * @param fromSchema        the source schema from where to get fields.
     * @param childrenSchemas   if *not* projected, children to search in (used in case of joins)
     * @param toSchema          the target schema where to push fields
     * @param isProjected       whether sub fields are looked up under the object name
     */
    private static void propagateFields(final String namespace, final String objName,
            final IndexSchema fromSchema, final List<NodeSchema> childrenSchemas, final IndexSchema toSchema,
            final boolean isProjected) {
        // Iterate over all subfields for which we have metadata for
        final String lookupName = isProjected ? joinName(namespace, objName) : objName;
        final Map<String, FieldMetadata> allSubFields = fromSchema.fieldsByIndex(lookupName);
        allSubFields.forEach((indexName, fieldMetadata) -> {
            final List<String> objFieldNames = FederateObjectFields.childNames(objName, fieldMetadata.getName());
            for (final String fieldName : objFieldNames) {
                // The placeholder type is written first, so recordFieldType can tell a subfield's
                // first real type from a conflicting second one.
                fieldMetadata.getFieldTypes().put(fieldName, "unknown_field_type");
                // propagate subfield formally in the entire namespace path
                final Map<String, FieldMetadata> indexToSubFieldMetadata = fromSchema
                        .fieldsByIndex(isProjected ? joinName(lookupName, fieldName)
                                : fieldName);
                // When no index in fromSchema has the subfield, each child schema is searched, and
                // each match is recorded against the object's index and recursed into if it is
                // itself an object.
                if (indexToSubFieldMetadata.isEmpty()) {
                    // search children in case the field is not *really* projected (ie join keys)
                    for (final NodeSchema childNodeSchema : childrenSchemas) {
                        final IndexSchema childIndexSchema = childNodeSchema.indexSchema();
                        childIndexSchema.fieldsByIndex(fieldName).forEach((i, fmd) -> {
                            recordFieldType(joinName(namespace, objName), fieldName, fmd.getType(), toSchema, indexName,
                                    fieldMetadata);
                            if (hasFederateObject(fmd)) { // check for nested objects
                                propagateFields(joinName(namespace, objName), fieldName, childIndexSchema,
                                        Collections.emptyList(), toSchema, isProjected);
                            }
                        });
                    }
                } else if (indexToSubFieldMetadata.containsKey(indexName)) {
                    FieldMetadata subFieldMetadata = indexToSubFieldMetadata.get(indexName);
                    recordFieldType(joinName(namespace, objName), fieldName, subFieldMetadata.getType(), toSchema, indexName,
                            fieldMetadata);
                    if (hasFederateObject(subFieldMetadata)) { // recursively check for nested objects
                        // Recursion moves the namespace one level down, e.g. namespace null and
                        // object obj with subfield inner continue with namespace obj and object
                        // inner.
                        propagateFields(joinName(namespace, objName), fieldName, fromSchema, childrenSchemas, toSchema,
                                isProjected);
                    }
                }
            }
        });
    }

    /**
     * Null or empty prefixes give the name as is, so top-level objects get no leading dot:
     * joinName(null, x) is x, joinName(a, x) is a.x.
     */
    private static String joinName(final String prefix, final String name) {
        return Strings.isNullOrEmpty(prefix) ? name : String.join(".", prefix, name);
    }

    private static void recordFieldType(final String objName, final String fieldName, final String type,
            final IndexSchema toSchema, final String toIndex, final FieldMetadata toMetadata) {
        final String fullFieldName = joinName(objName, fieldName);
        // The previous value is the placeholder on first sight; a second caller with another type,
        // say keyword then long for obj.f, throws.
        final String prevType = toMetadata.getFieldTypes().put(fieldName, type);
        if (!"unknown_field_type".equals(prevType) && !prevType.equals(type)) {
            throw new IllegalStateException(
                    "Mismatching types for [%s]. Type was [%s] but now is [%s]".formatted(
                            fullFieldName, prevType, type));
        }
        // The dotted field is added for the object's index with metadata built from the object's
        // metadata and the subfield type.
        toSchema.addField(fullFieldName, toIndex, new FieldMetadata(toMetadata, type));
    }

}
