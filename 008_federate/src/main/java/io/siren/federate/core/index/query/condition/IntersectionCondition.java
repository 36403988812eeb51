package io.siren.federate.core.index.query.condition;

/**
 * A join condition that matches on an overlap of two ranges.
 */
public interface IntersectionCondition extends JoinCondition {

    /**
     * Renders "intersects(a, b)"; expects exactly two field names.
     */
    @Override
    default String format(String... fields) {
        assert fields.length == 2;
        return "intersects(" + fields[0] + ", " + fields[1] + ")";
    }
}
