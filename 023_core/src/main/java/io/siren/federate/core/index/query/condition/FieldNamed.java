package io.siren.federate.core.index.query.condition;

/**
 * A join condition bound to a local field.
 */
public interface FieldNamed {
  /**
   * The name of the local field that this join condition queries.
   */
  String leftField();

  /**
   * Renders the condition over the given field names, for example "eq(a, b)".
   */
  String describe(String... fields);
}
