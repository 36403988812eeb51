package io.siren.federate.core.index.query.condition;

/**
 * A join condition that exposes both its left and its right field.
 */
public interface IpTermCondition extends JoinCondition {
    /**
     * Redeclared here alongside getRightField; implementations must supply both.
     */
    @Override
    String getLeftField();

    String getRightField();
}
