package io.siren.federate.core.index.query.condition;

/**
 * A join condition that matches on a range that contains the other field's value.
 */
public interface ContainmentCondition extends JoinCondition {

    /**
     * Renders "contains(a, b)"; expects exactly two field names.
     */
    @Override
    default String format(String... fields) {
        assert fields.length == 2;
        return "contains(" + fields[0] + ", " + fields[1] + ")";
    }
}
