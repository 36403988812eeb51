package io.siren.federate.core.index.query.condition;

/**
 * Greater than condition
 */
public interface GreaterCondition extends Condition2 {

    /**
     * boolean notion of exclusivity
     * @return boolean notion of exclusivity
     */
    boolean isExclusive();

    @Override
    default String describe(String... fields) {
        assert fields.length == 2;
        return (isExclusive() ? "gt(" : "gte(") + fields[0] + ", " + fields[1] + ")";
    }
}
