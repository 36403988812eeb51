/*
 * Renders a greater-than join condition as gt(a, b) when exclusive and as gte(a, b) otherwise,
 * given exactly two field names.
 */
package io.siren.federate.core.index.query.condition;

public interface GreaterThanCondition<T> extends IpTermCondition, QueryClauseSource<T> {
    boolean isExclusive();

    @Override
    default String format(String... fields) {
        assert fields.length == 2;
        return (isExclusive() ? "gt(" : "gte(") + fields[0] + ", " + fields[1] + ")";
    }
}
