package io.siren.federate.core.index.query.condition;

/**
 * Equality condition
 */
public interface ExactCondition extends Condition2 {

    @Override
    default String describe(String... fields) {
        assert fields.length == 2;
        return "eq(" + fields[0] + ", " + fields[1] + ")";
    }
}
