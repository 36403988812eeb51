package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.index.FieldMetadataMap;
import io.siren.federate.core.index.FieldMetadataMap.FieldMetadata;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;
import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;

/**
 * A visitor that propagates the types of the sub-fields of object runtime fields
 * ("federate_object") from the table schemas up the plan tree, so that the schema of each
 * node gets a typed entry for every sub-field of the object fields it uses or projects.
 */
public final class FieldSchemaPropagator implements PlanVisitor<IndexSchema> {

  private final Map<String, IndexSchema> schemasByAlias;

  private FieldSchemaPropagator(IndexSchema[] schemas) {
    // When two schemas share an alias, the first one is kept.
    schemasByAlias = Arrays.stream(schemas)
      .collect(Collectors.toMap(
          IndexSchema::getSchemaAlias, Function.identity(), (si, sj) -> si)
      );
  }

  /**
   * Visit the tree and propagate field type information for runtime mappings.
   * @param schemas The list of all table schemas
   * @param node The root node
   */
  public static void propagate(IndexSchema[] schemas, PlanNode node) {
    FieldSchemaPropagator visitor = new FieldSchemaPropagator(schemas);
    node.foldChildren(visitor);
  }

  @Override
  public IndexSchema visit(JoinNode node, List<IndexSchema> childrenSchemas) {
    return propagateNode(node, childrenSchemas);
  }

  @Override
  public IndexSchema visit(SearchRequestNode node, List<IndexSchema> childrenSchemas) {
    return propagateNode(node, childrenSchemas);
  }

  private static boolean isObjectField(FieldMetadata field) {
    return field.isRuntimeField() && "federate_object".equals(field.getType());
  }

  /**
   * Upstream propagation. See class documentation.
   * @param node The current node and its schema
   * @param childrenSchemas Children schemas
   * @return The schema of the current node with properly typed runtime mapping fields
   */
  private IndexSchema propagateNode(SearchRequestNode node, List<IndexSchema> childrenSchemas) {
    // Schemas are looked up by the node's Dewey path string. A node without a schema is an error.
    IndexSchema nodeSchema = schemasByAlias.get(node.getDeweyPathString());
    if (nodeSchema == null) {
      throw new IllegalStateException("Unknown schema with alias " + node.getDeweyPathString());
    }
    FieldMetadataMap indexSchema = nodeSchema.getIndexSchema();

    // Fields that are federate_object runtime fields in at least one index.
    Set<String> objFields = indexSchema.getFieldNames().stream()
      .filter(field ->
        indexSchema.getMetadata(field).values().stream()
          .anyMatch(FieldSchemaPropagator::isObjectField))
      .collect(Collectors.toSet());

    for (var objField : objFields) {
      // Sub-fields are looked up in this node's schema first, and only then in the children
      // schemas.
      propagateFields(null, objField, indexSchema, childrenSchemas, indexSchema, false);
    }

    // Projected fields unknown to this schema that are object fields in some child. Their
    // sub-fields are read from that child under dotted names such as "obj.sub", without looking
    // further down.
    Set<String> projObjField = indexSchema.getProjectedFields().stream()
            .map(ProjectField::getName)
            .filter(projField -> indexSchema.getMetadata(projField).isEmpty()) // already propagated from fieldNames
            .filter(projField ->
                  childrenSchemas.stream().anyMatch( // is an object field in a child schema
                          child -> child.getIndexSchema().getMetadata(projField).values().stream()
                    .anyMatch(FieldSchemaPropagator::isObjectField)))
            .collect(Collectors.toSet());
    for (var objField : projObjField) {
      for (var childSchema : childrenSchemas) {
        propagateFields(null, objField, childSchema.getIndexSchema(), Collections.emptyList(), indexSchema, true);
      }
    }

    // The node's own schema is returned, updated in place. The children schemas are only read.
    return nodeSchema;
  }

  /**
   * Propagate the types of the sub-fields of an object field to the target schema. A sub-field
   * is looked up in the source schema first, and otherwise in the children schemas.
   * @param namespace The current namespace
   * @param objName The field name in the object
   * @param fromSchema The schema where field metadata are collected (index schema)
   * @param childrenSchemas The schema of child indices (remaining indices)
   * @param toSchema The current schema where types and metadata are replicated (obj field schema)
   * @param isProjected True if sub-fields are looked up in the source schema under the object name
   */
  private static void propagateFields(String namespace, String objName, FieldMetadataMap fromSchema,
                                     List<IndexSchema> childrenSchemas, FieldMetadataMap toSchema, boolean isProjected) {
    String lookupName = isProjected ? joinPath(namespace, objName) : objName;
    fromSchema.getMetadata(lookupName).forEach((index, metadata) -> {
      for (String name : RuntimeMappingBuilder.getFields(objName, metadata.getRuntimeField())) {
        // The placeholder lets recordFieldType accept the first real type. A sub-field for which
        // no type is found anywhere keeps the placeholder.
        metadata.getFieldMetadata().put(name, "unknown_field_type");
        Map<String, FieldMetadata> fieldMetadataMap = fromSchema.getMetadata(
                isProjected ? joinPath(lookupName, name) : name);
        // Propagate from current schema
        if (!fieldMetadataMap.isEmpty()) {
          // If the sub-field is known here but not for this index, it is skipped and the children
          // are not consulted.
          if (fieldMetadataMap.containsKey(index)) {
            FieldMetadata fieldMetadata = fieldMetadataMap.get(index);
            recordFieldType(joinPath(namespace, objName), name, fieldMetadata.getType(), toSchema, index, metadata);
            if (isObjectField(fieldMetadata)) {
              // Nested objects recurse with a longer namespace. For example, namespace "a", object
              // "b" and sub-field "c" produce "a.b.c".
              propagateFields(joinPath(namespace, objName), name, fromSchema, childrenSchemas, toSchema, isProjected);
            }
          }
          continue;
        }
        // Propagate from children schema
        for (var childSchema : childrenSchemas) {
          FieldMetadataMap childIndexSchema = childSchema.getIndexSchema();
          // Every child index that knows the sub-field records its type under the parent's index.
          // Children that disagree on the type make recordFieldType throw.
          childIndexSchema.getMetadata(name).forEach((childIndex, childMetadata) -> {
            recordFieldType(joinPath(namespace, objName), name, childMetadata.getType(), toSchema, index, metadata);
            if (isObjectField(childMetadata)) {
              propagateFields(joinPath(namespace, objName), name, childIndexSchema, Collections.emptyList(),
                      toSchema, isProjected);
            }
          });
        }
      }
    });
  }

  /**
   * A null or empty parent leaves the child unchanged: joinPath(null, "x") is "x" and
   * joinPath("a", "x") is "a.x".
   */
  private static String joinPath(String parent, String child) {
    if (Strings.isNullOrEmpty(parent)) {
      return child;
    }
    return String.join(".", parent, child);
  }

  private static void recordFieldType(String namespace, String name, String type, FieldMetadataMap schema,
                                      String index, FieldMetadataMap.FieldMetadata metadata) {
    String fullName = joinPath(namespace, name);
    // The previous type must be the placeholder or equal to the new type; any other change throws.
    String prevType = metadata.getFieldMetadata().put(name, type);
    if (!"unknown_field_type".equals(prevType)
            && !prevType.equals(type)) {
      throw new IllegalStateException(
              "Mismatching types for [%s]. Type was [%s] but now is [%s]".formatted(fullName, prevType, type));
    }
    // Recorded under the full dotted name for this index only.
    schema.putMetadata(fullName, index, new FieldMetadata(metadata, type));
  }
}
