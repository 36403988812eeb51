/*
 * Operator names a join condition may use; parsing uppercases names to match.
 */
package io.siren.federate.core.index.query.condition;

/**
 * Condition operator
 */
public enum Operator {
    EQ, GT, GTE, LT, LTE, WITHIN, CONTAINS, INTERSECTS
}
