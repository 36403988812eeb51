/*
 * Checks each field of a node's row type against a rule on its SearchableJavaType and collects one
 * message per failing field. Every public collector passes its own rule and message to
 * collectInvalidFields and threads through a caller-held error set. That set stays null until the
 * first failure, so callers test for null rather than for emptiness. validateJoinFields turns any
 * failure on either join side into an IllegalArgumentException, and isSearchable reports whether
 * no field failed.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.FederatePlanner;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;

public class FieldValidator {

  public static Set<String> collectUnsearchable(
      RelNode node,
      Set<String> errors) {
    return collectInvalidFields(node,
        FederatePlanner.SearchableTypeFactory.SearchableJavaType::isSearchable,
        errors, "Field [%s] is not searchable");
  }

  public static Set<String> collectUnaggregatable(
      RelNode node,
      Set<String> errors) {
    return collectInvalidFields(node,
        FederatePlanner.SearchableTypeFactory.SearchableJavaType::isAggregatable,
        errors, "Field [%s] is not aggregatable");
  }

  public static void validateJoinFields(
    RelNode left, RelNode right) {
    // Starting at null means a set is allocated only on the first failure; passing it through both
    // calls merges the left and right errors.
    Set<String> errors = null;
    errors = collectUnaggregatable(left, errors);
    errors = collectUnaggregatable(right, errors);
    if (errors != null) {
      // The messages are joined with ", " in HashSet order, so their order in the exception is not
      // fixed.
      throw new IllegalArgumentException(errors.stream().collect(Collectors.joining(", ")));
    }
  }

  public static boolean isSearchable(
      RelNode left) {
    Set<String> errors = collectUnsearchable(left,
        (Set<String>) null);
    return (errors == null);
  }

  public static Set<String> collectRuntimeFields(
      RelNode node,
      Set<String> errors) {
    return collectInvalidFields(node,
        type -> !type.isRuntimeField(),
        errors, "Field [%s] is a runtime field");
  }

  public static Set<String> collectRuntimeFieldsOfType(
      RelNode node,
      Class clazz,
      Set<String> errors) {
    // Non-runtime fields always pass; a runtime field fails only when its full type string
    // contains the class's full name, for example "java.lang.Long" when clazz is Long.
    return collectInvalidFields(node,
        type -> !type.isRuntimeField() || !type.getFullTypeString().contains(clazz.getName()),
        errors, "Field [%s] is a runtime field of type " + clazz.getSimpleName());
  }

  public static Set<String> collectUnsupportedTypeFields(
      RelNode node,
      Class clazz,
      Set<String> errors) {
    return collectInvalidFields(node,
        type -> !type.getFullTypeString().contains(clazz.getName()),
        errors, "Field [%s] of type [" + clazz.getSimpleName() + "] is not supported");
  }

  private static Set<String> collectInvalidFields(
      RelNode node,
      Function<FederatePlanner.SearchableTypeFactory.SearchableJavaType, Boolean> validator,
      Set<String> errors,
      String errorMessage) {
    for (RelDataTypeField relDataTypeField : node.getRowType().getFieldList()) {
      // Fields whose names start with an underscore are never checked and never produce errors.
      if (relDataTypeField.getName().startsWith("_")) {
        continue;
      }
      // Fields of any other type are skipped, so they always pass.
      if (relDataTypeField.getType() instanceof FederatePlanner.SearchableTypeFactory.SearchableJavaType) {
        FederatePlanner.SearchableTypeFactory.SearchableJavaType metadataType =
            (FederatePlanner.SearchableTypeFactory.SearchableJavaType) relDataTypeField.getType();
        if (!validator.apply(metadataType).booleanValue()) {
          if (errors == null) {
            errors = new HashSet<>();
          }
          // Two fields with the same name and rule collapse into one message.
          errors.add(String.format(errorMessage, relDataTypeField.getName()));
        }
      }
    }
    // Returns the incoming set, which may still be null, when nothing fails; otherwise the same
    // set with additions or a new one.
    return errors;
  }
}
