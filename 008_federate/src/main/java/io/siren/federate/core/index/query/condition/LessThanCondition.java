/*
 * Renders a less-than join condition as lt(a, b) when exclusive and as lte(a, b) otherwise, given
 * exactly two field names.
 */
package io.siren.federate.core.index.query.condition;

public interface LessThanCondition<T> extends IpTermCondition, QueryClauseSource<T> {
    boolean isExclusive();

    @Override
    default String format(String... fields) {
        assert fields.length == 2;
        return (isExclusive() ? "lt(" : "lte(") + fields[0] + ", " + fields[1] + ")";
    }
}
