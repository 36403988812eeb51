/*
 * Each condition is bound to a tuple batch, then yields one Lucene query per next() call through
 * toQuery, for as long as hasNext holds.
 */
package io.siren.federate.core.index.query.condition;

import java.util.Iterator;

import io.siren.federate.core.io.data.tuple.TupleBatch;

import org.apache.lucene.search.Query;

/**
 * Condition for ConditionJoin
 */
public interface Condition2 extends Iterator {
    public String getLeftField();

    @Override
    public default Object next() {
        return toQuery();
    }

    public String describe(String... fields);

    @Override
    public boolean hasNext();

    void bind(TupleBatch input);

    public Query toQuery();
}
