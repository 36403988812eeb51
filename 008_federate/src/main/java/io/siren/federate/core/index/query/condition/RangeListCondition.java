package io.siren.federate.core.index.query.condition;

/**
 * A join condition that matches on a value that lies within one of the ranges of the other field.
 */
@SuppressWarnings("rawtypes")
public interface RangeListCondition extends QueryClauseSource {

    /**
     * Renders "between(a, b)"; expects exactly two field names.
     */
    @Override
    default String format(String... fields) {
        assert fields.length == 2;
        return "between(" + fields[0] + ", " + fields[1] + ")";
    }
}
