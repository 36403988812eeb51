/*
 * Finds the documents in one index segment that match any row of a partition of tuples. For each
 * batch, every condition is bound, then rows are taken in lockstep. Each round asks every
 * condition for one query, joins them as required filter clauses and runs the result on the
 * segment, setting the matching doc ids in a shared bit set. Rounds stop when any condition
 * reports no more rows, and the union of all rounds is returned as an iterator.
 */
package io.siren.federate.core.index.query.condition;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import io.siren.federate.core.io.block.NamedWritableBlock;
import io.siren.federate.core.io.data.tuple.PartitionTuples;
import io.siren.federate.core.io.data.tuple.SegmentTuples;
import io.siren.federate.core.io.data.tuple.TupleBatch;
import io.siren.federate.core.staging.DataStore;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;

/**
 * Condition join
 */
public class ConditionJoin {

    /**
     * Each round calls toQuery once on every condition, in list order.
     */
    protected final List<Condition2> conditions;
    private final NamedWritableBlock dataId;

    public ConditionJoin(final NamedWritableBlock input, final List<Condition2> joinConditionIteratorList) {
        this.dataId = input;
        this.conditions = joinConditionIteratorList;
    }

    public List<Condition2> getConditions() {
        return this.conditions;
    }

    /**
     * Create iterator for leaf context and data partition
     * @param leaf leaf reader context
     * @param dataPartition optional data partition
     * @return iterator over the matching documents, or null when no partition is given
     * @throws IOException if the index cannot be read
     */
    public DocIdSetIterator createIterator(LeafReaderContext leaf, Optional<DataStore.DataPartition> dataPartition) throws IOException {
        // Without a partition there is no tuple to join, and null is returned instead of an empty
        // iterator, so callers must check for it.
        if(dataPartition.isPresent()) {
            return collectMatches(new PartitionTuples(dataPartition.get()), leaf);
        }
        return null;
    }

    private DocIdSetIterator collectMatches(SegmentTuples tuplesInput, LeafReaderContext context) throws IOException {
        IndexReader topLevelReader = ReaderUtil.getTopLevelContext(context).reader();
        IndexSearcher indexSearcher = new IndexSearcher(topLevelReader);
        // Caching is turned off because each per-row query is run only once.
        indexSearcher.setQueryCache(null);

        // Sized from the top-level reader's maxDoc, which is at least the segment's, so any
        // segment-relative doc id the collector receives fits.
        FixedBitSet accumulator = new FixedBitSet(topLevelReader.maxDoc());
        LeafCollector leafCollector = collector(accumulator);
        for(TupleBatch collectionInput : tuplesInput) {
            bindInputs(conditions, collectionInput);
            // Example: a batch of three rows with two conditions gives three queries of two FILTER
            // clauses each. A null value in a row makes that clause a MatchNoDocsQuery, so that
            // row adds nothing.
            while(conditions.stream().allMatch(io.siren.federate.core.index.query.condition.Condition2::hasNext)) {
                Query q = buildQuery(conditions);
                scoreLeaf(q, context, indexSearcher, leafCollector);
            }
        }

        return new BitSetIterator(accumulator, 0);
    }

    private Query buildQuery(List<io.siren.federate.core.index.query.condition.Condition2> conditions) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        for(Condition2 condition : conditions) {
            builder.add(condition.toQuery(), BooleanClause.Occur.FILTER);
        }
        return builder.build();
    }

    private void scoreLeaf(Query query, LeafReaderContext context, IndexSearcher indexSearcher, LeafCollector leafCollector) throws IOException {
        // Scores are not needed, so COMPLETE_NO_SCORES is used. A null bulk scorer means the query
        // cannot match in this segment.
        BulkScorer scorer = query.createWeight(indexSearcher, ScoreMode.COMPLETE_NO_SCORES, 1f).bulkScorer(context);
        if (scorer == null) {
            return;
        }
        // Live docs act as the accept filter, so deleted documents are not set in the bit set.
        scorer.score(leafCollector, context.reader().getLiveDocs());
    }

    private LeafCollector collector(FixedBitSet temp) {
        return new LeafCollector() {
            @Override
            public void setScorer(Scorable arg0) { }

            @Override
            public void collect(int doc) {
                temp.set(doc);
            }
        };
    }

    private void bindInputs(List<io.siren.federate.core.index.query.condition.Condition2> conditions, TupleBatch collectionInput) {
        for (io.siren.federate.core.index.query.condition.Condition2 condition : conditions) {
            condition.bind(collectionInput);
        }
    }

    @Override
    public String toString() {
        return "dataId=" + dataId + ", " + conditions;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final ConditionJoin that = (ConditionJoin) obj;

        return dataId.equals(that.dataId)
                && conditions.equals(that.conditions);
    }

    @Override
    public int hashCode() {
        // The runtime class name is folded in along with the data id and conditions, in line with
        // equals requiring the same class.
        int hashcode = this.getClass().getName().hashCode();
        hashcode = hashcode * 31 + Objects.hash(dataId, conditions);
        return hashcode;
    }
}
