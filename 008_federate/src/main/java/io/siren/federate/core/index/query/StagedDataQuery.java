package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * A constant score query whose matches in a segment are computed from the data staged for a job.
 * Two such queries are equal when they read the same data the same way, which the key tells.
 */
class StagedDataQuery extends Query {

    /**
     * The documents of one segment that match, or null when none does.
     */
    interface LeafMatcher {
        DocIdSetIterator matches(LeafReaderContext context) throws IOException;
    }

    private final String description;
    private final Object key;
    private final LeafMatcher matcher;

    StagedDataQuery(String description, Object key, LeafMatcher matcher) {
        this.description = description;
        this.key = key;
        this.matcher = matcher;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) {
        return new ConstantScoreWeight(this, boost) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                DocIdSetIterator iterator = matcher.matches(context);
                return iterator == null ? null : new ConstantScoreScorer(this, score(), scoreMode, iterator);
            }

            /**
             * The staged data belongs to one job, so the result must not outlive it in a cache.
             */
            @Override
            public boolean isCacheable(LeafReaderContext ctx) {
                return false;
            }
        };
    }

    @Override
    public void visit(QueryVisitor visitor) {
        visitor.visitLeaf(this);
    }

    @Override
    public String toString(String field) {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        return sameClassAs(obj) && Objects.equals(key, ((StagedDataQuery) obj).key);
    }

    @Override
    public int hashCode() {
        return 31 * classHash() + Objects.hashCode(key);
    }
}
