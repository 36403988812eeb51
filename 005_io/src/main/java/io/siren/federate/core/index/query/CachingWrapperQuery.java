/*
 * Wraps a query so that its weight passes through two caches: the Lucene query cache and a
 * QueryShardCache, both taken from the search context. Matches get constant scores. Calling
 * randomizeSeed turns caching off for this instance: createWeight then skips both caches, and the
 * seed takes part in equals and hashCode, so the wrapper equals no other instance. The returned
 * weight always reports itself as not cacheable per segment, so only the inner weight can be
 * cached, never this wrapper.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import io.siren.federate.core.index.QueryShardCache;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.FilterWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

public class CachingWrapperQuery extends Query {

    private final QueryCache queryCache;
    private final Query innerQuery;
    private final QueryShardCache shardCache;
    private String randomSeed = null;

    /**
     * The query and both caches are required, and a null from the context throws at construction.
     */
    CachingWrapperQuery(Query wrappedQuery, org.elasticsearch.action.search.d searchContext) {
        this.innerQuery = Objects.requireNonNull(wrappedQuery, "Query must not be null");
        this.queryCache = Objects.requireNonNull(searchContext.a_4(), "indices query cache must no be null");
        this.shardCache = Objects.requireNonNull(searchContext.a(wrappedQuery), "query shard cache must no be null");
    }

    void randomizeSeed() {
        // A fresh random UUID, so no two randomized wrappers are equal.
        randomSeed = UUID.randomUUID().toString();
    }

    public Query getInnerQuery() {
        return this.innerQuery;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        Weight innerWeight = innerQuery.createWeight(searcher, scoreMode, boost);

        // Without a seed, the inner weight is wrapped by the query cache under the searcher's
        // caching policy. It is then wrapped by the shard cache unless that cache is disabled, in
        // which case only the query cache wrapper remains.
        if (this.randomSeed == null) {
            final Weight cacheWeight = queryCache.doCache(innerWeight, searcher.getQueryCachingPolicy());
            innerWeight = shardCache.isDisabled() ? cacheWeight : shardCache.doCache(cacheWeight);
        }

        // Done in both branches, so every score is the boost and the outer weight is never cached
        // per segment.
        return new NonCacheableFilterWeight(this, innerWeight, boost, scoreMode);
    }

    @Override
    public void visit(QueryVisitor visitor) {
        // The inner query is reported to the visitor as a required clause of this wrapper.
        innerQuery.visit(visitor.getSubVisitor(BooleanClause.Occur.MUST, this));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (!Objects.equals(this.innerQuery, ((CachingWrapperQuery) obj).innerQuery)) {
            return false;
        }
        if (!Objects.equals(this.randomSeed, ((CachingWrapperQuery) obj).randomSeed)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashcode = classHash();
        hashcode = 31 * hashcode + Objects.hash(this.innerQuery, this.randomSeed);
        return hashcode;
    }

    @Override
    public String toString(String field) {
        StringBuilder sb = new StringBuilder("CachingWrapperQuery");
        sb.append("(");
        sb.append(innerQuery);
        if (randomSeed != null) {
            sb.append(", randomSeed=");
            sb.append(randomSeed);
        }
        sb.append(")");
        return sb.toString();
    }

    /*
     * Weight that gives constant scores and is never cacheable per segment
     */
    private static class NonCacheableFilterWeight extends FilterWeight {
        private final float boost;
        private final ScoreMode scoreMode;

        private NonCacheableFilterWeight(Query query, Weight weight, float boost, ScoreMode scoreMode) {
            super(query, weight);
            this.boost = boost;
            this.scoreMode = scoreMode;
        }

        @Override
        public Scorer scorer(LeafReaderContext context) throws IOException {
            Scorer scorer = in.scorer(context);
            // The inner scorer's scores are dropped and only its iterator is kept, so each match
            // scores boost. No inner scorer means no matches in this segment.
            return scorer == null ? null : new ConstantScoreScorer(this, boost, scoreMode, scorer.iterator());
        }

        @Override
        public boolean isCacheable(LeafReaderContext ctx) {
            return false;
        }
    }
}
