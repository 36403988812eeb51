package io.siren.federate.core.index.query.condition;

/**
 * Less than condition
 */
public interface LessCondition extends Condition2 {

    /**
     * boolean notion of exclusivity
     * @return boolean notion of exclusivity
     */
    boolean isExclusive();

    @Override
    default String describe(String... fields) {
        // Expects exactly two fields. For example, ("a", "b") gives "lt(a, b)" when exclusive and
        // "lte(a, b)" otherwise.
        assert fields.length == 2;
        return (isExclusive() ? "lt(" : "lte(") + fields[0] + ", " + fields[1] + ")";
    }
}
