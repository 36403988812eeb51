/*
 * Matches the documents of each index segment that satisfy every join condition at once, giving
 * all matches the same score. The constructor builds one ConjunctionEvaluator over the condition
 * list, or leaves it null when the list is empty or holds a null entry. When it is null, rewrite
 * turns the query into one that matches nothing. The weight's scorer and bulk scorer both go
 * through buildScorer, which asks the evaluator for an iterator over the matching document ids of
 * one segment.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

public class MultiConditionalIndexJoinQuery extends BaseJoinQuery {
    /**
     * Null when the condition list is empty or has a null entry; rewrite checks this to drop the
     * query.
     */
    private final ConjunctionEvaluator
        condition;

    public MultiConditionalIndexJoinQuery(String jobId, DataStore dataStore, DataId inputDataId, List<JoinConditionIterable> joinConditionIteratorList, CacheKey cacheKey) {
        super(jobId, dataStore, inputDataId, cacheKey);

        if(joinConditionIteratorList.contains(null) || joinConditionIteratorList.isEmpty()) {
            condition = null;
        } else {
            condition = new ConjunctionEvaluator(inputDataId, joinConditionIteratorList);
        }
    }

    @Override
    public Query rewrite(IndexReader indexReader) throws IOException {

        return condition == null ? new MatchNoDocsQuery() : this;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) {
        return new ConstantScoreWeight(this, boost) {

            @Override
            public boolean isCacheable(LeafReaderContext ctx) {
                // Returning true lets Lucene's query cache keep this weight's results for each
                // segment.
                return true;
            }

            private Scorer buildScorer(LeafReaderContext context) throws IOException {
                // The evaluator runs against the segment together with the PIT searches from
                // getPitContext, which is given an empty list; a null result means no document in
                // the segment matches.
                DocIdSetIterator disi = condition.evaluate(context, getPitContext().searchPits(Collections.emptyList()));

                if (disi == null) {
                    // A null scorer tells Lucene the segment has no matches, and bulkScorer passes
                    // the same null on.
                    return null;
                }

                return new ConstantScoreScorer(this, score(), scoreMode, disi);
            }

            @Override
            public BulkScorer bulkScorer(LeafReaderContext context) throws IOException {
                Scorer scorer = buildScorer(context);
                if (scorer == null) {
                    return null;
                }

                return new DefaultBulkScorer(scorer);
            }

            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                return buildScorer(context);
            }
        };
    }

    @Override
    public String toString(String s) {
        return new StringBuilder("MultiConditionalIndexJoinQuery(")
                .append(condition)
                .append(")").toString();
    }
}
