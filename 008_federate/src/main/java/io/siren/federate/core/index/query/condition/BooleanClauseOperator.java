package io.siren.federate.core.index.query.condition;

/**
 * How a join condition combines with the other conditions of the join.
 */
public enum BooleanClauseOperator {
    MUST
}
