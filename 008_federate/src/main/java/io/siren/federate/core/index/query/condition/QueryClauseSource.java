/*
 * Extends a join condition with packed range clauses per batch row, a raw value iterator over the
 * batch, and the byte width of a packed value.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.PackedRangeClause;
import io.siren.federate.core.io.partition.Batch;

import java.util.Iterator;
import java.util.List;

public interface QueryClauseSource<T> extends JoinCondition {
    Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput);

    Iterator<T> valueIterator(Batch collectionInput);

    int getByteWidth();
}
