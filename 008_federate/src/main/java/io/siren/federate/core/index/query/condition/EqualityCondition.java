package io.siren.federate.core.index.query.condition;

/**
 * A join condition that matches on an equality of the two fields.
 */
public interface EqualityCondition extends JoinCondition {

    /**
     * Renders "eq(a, b)"; expects exactly two field names.
     */
    @Override
    default String format(String... fields) {
        assert fields.length == 2;
        return "eq(" + fields[0] + ", " + fields[1] + ")";
    }
}
