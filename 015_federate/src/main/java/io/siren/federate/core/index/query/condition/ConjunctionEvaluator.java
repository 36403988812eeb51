/*
 * Evaluates a conjunction of join conditions against one index segment and returns the matching
 * documents as a bit set iterator. For each tuple set of a data partition, each condition produces
 * an iterator of queries. The evaluator advances all of them in lockstep, ANDs one query from each
 * into a non-scoring filter query, and scores that query against the leaf. Every hit is OR-ed into
 * one shared bit set, so a document matches when it satisfies all conditions for at least one
 * round.
 */
package io.siren.federate.core.index.query.condition;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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

import io.siren.federate.core.staging.DataPartition;
import io.siren.federate.core.io.tuple.input.CollectionInput;
import io.siren.federate.core.io.tuple.input.DataPartitionTupleSet;
import io.siren.federate.core.io.tuple.input.TupleSet;
import io.siren.federate.core.io.cache.DataId;

public class ConjunctionEvaluator {

    /**
     * Each condition contributes one query iterator per tuple set; the i-th queries of all
     * conditions are combined, so position in this list pairs up across conditions.
     */
    protected final List<JoinConditionIterable> conditions;

    private final DataId dataId;

    public ConjunctionEvaluator(DataId inputDataId,
                                final List<JoinConditionIterable> joinConditionIteratorList) {

        this.dataId = inputDataId;
        this.conditions = joinConditionIteratorList;
    }

    /**
     * Returns null, not an empty iterator, when no data partition is given, so callers must handle
     * a null result.
     */
    public DocIdSetIterator evaluate(final LeafReaderContext context,
                                     final Optional<DataPartition> optionalDataPartition) throws IOException{
        if(optionalDataPartition.isPresent()){
            return evaluateTuples(new DataPartitionTupleSet(optionalDataPartition.get()), context);
        } else {
            return null;
        }
    }

    /**
     * The searcher wraps the top-level reader, but scorers are created for the given leaf only, so
     * collected ids are leaf-relative.
     */
    protected DocIdSetIterator evaluateTuples(final TupleSet tuplesInput, final LeafReaderContext context) throws IOException {

        IndexReader topLevelReader = ReaderUtil.getTopLevelContext(context).reader();
        IndexSearcher indexSearcher = new IndexSearcher(topLevelReader);

        // no query cache for the per-tuple filter queries
        indexSearcher.setQueryCache(null);

        // Sized to the top-level maxDoc, which is at least the leaf's maxDoc, so every
        // leaf-relative id fits.
        FixedBitSet accumulator = new FixedBitSet(topLevelReader.maxDoc());
        LeafCollector leafCollector = createCollector(accumulator);

        for (final CollectionInput collectionInput : tuplesInput) {

            final List<Iterator<Query>> queryIterators = createIterators(collectionInput, context);

            // Rounds stop at the shortest iterator: with two conditions yielding 3 and 2 queries,
            // only 2 combined queries run for this tuple set.
            while (allHaveNext(queryIterators)) {

            // Each combined query is rewritten against the top-level reader before a weight is
            // created from it.
            Query query = buildFilterQuery(queryIterators).rewrite(topLevelReader);
            scoreQuery(query, context, indexSearcher, leafCollector);
            }
        }

        // The cost hint passed is 0; the iterator walks only the bits set across all rounds.
        return new BitSetIterator(accumulator, 0);
    }

    private List<Iterator<Query>> createIterators(final CollectionInput collectionInput,
                                                  final LeafReaderContext context) throws IOException {

        List<Iterator<Query>> iteratorList = new ArrayList<>(conditions.size());

        for (JoinConditionIterable cond : conditions) {
            iteratorList.add(cond.createQueries(collectionInput, context));
        }

        return iteratorList;
    }

    /**
     * Returns true only if every iterator still has a query; for an empty list the loop body never
     * runs and it returns true.
     */
    private boolean allHaveNext(final List<Iterator<Query>> iterators) {

        for (Iterator<Query> iterator : iterators) {
            if (iterator.hasNext() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances each iterator exactly once, so this must follow a true allHaveNext; FILTER clauses
     * require all to match without adding scores.
     */
    private Query buildFilterQuery(final List<Iterator<Query>> iterators) {

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        for (Iterator<Query> iterator : iterators) {
            builder.add(iterator.next(), BooleanClause.Occur.FILTER);
        }

        return builder.build();
    }

    @VisibleForTesting
    protected BulkScorer createBulkScorer(final Query query,
                                          final LeafReaderContext context,
                                          final IndexSearcher indexSearcher) throws IOException {
        // Scores are never needed, so COMPLETE_NO_SCORES with a boost of 1 lets Lucene skip
        // scoring work.
        return query.createWeight(indexSearcher,
                ScoreMode.COMPLETE_NO_SCORES
                , 1f)
                .bulkScorer(context);
    }

    protected void scoreQuery(final Query query,
                              final LeafReaderContext context,
                              final IndexSearcher indexSearcher,
                              final LeafCollector leafCollector) throws IOException {
        BulkScorer scorer = createBulkScorer(query, context, indexSearcher);
        // A null bulk scorer means the query cannot match in this leaf; the null accept-docs
        // argument applies no live-docs filter here.
        if (scorer != null) {
            scorer.score(leafCollector, null);
        }
    }

    /**
     * Ignores scoring and only marks each collected doc id in the shared bit set, accumulating
     * across all queries of one evaluation.
     */
    private LeafCollector createCollector(final FixedBitSet temp) {
        return new LeafCollector() {

            @Override
            public void setScorer(Scorable scorer) {
                // no need for scorer
            }

            @Override
            public void collect(int doc) {
                temp.set(doc);
            }
        };
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("dataId=").append(dataId)
                .append(", ").append(conditions)
                .toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Exact class match is required, so a subclass never equals a base instance with the same
        // fields.
        if (this == obj) return true;
        if (obj == null ) return false;
        if (getClass() != obj.getClass()) return false;

        final ConjunctionEvaluator that = (ConjunctionEvaluator)obj;

        return this.dataId.equals(that.dataId) &&
                this.conditions.equals(that.conditions);
    }


    @Override
    public int hashCode() {
        // Seeds with the class name so distinct subclasses with equal fields tend to hash
        // differently, consistent with equals.
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode  + Objects.hash(dataId, conditions);
        return hashcode;
    }
}
