package io.siren.federate.core.index.query.condition;

/**
 * leftField is queried locally; rightField names the column read from the join input.
 */
public interface FieldPairSpec extends FieldNamed {
  /**
   * The name join field matching this join condition.
   *
   * @return the join field
   */
  @Override
  String leftField();

  /**
   * The name of the field on the federated table matching this join condition.
   *
   * @return the federated join field
   */
  String rightField();

}
