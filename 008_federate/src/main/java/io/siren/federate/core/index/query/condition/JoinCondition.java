/*
 * Contract for a join condition: it names the left field, turns a batch of right-side values into
 * Lucene queries for one index segment, and formats itself as text.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.partition.Batch;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;

public interface JoinCondition {
    String getLeftField();

    Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException;
    String format(String... fields);
}
