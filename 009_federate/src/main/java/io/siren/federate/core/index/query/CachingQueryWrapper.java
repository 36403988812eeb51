/*
 * Matching, scoring, rewriting and visiting are all delegated to the wrapped query; only the
 * per-segment cache decision is overridden, through a FilterWeight. The flag can be changed and
 * takes part in equals and hashCode. Enabling caching after the wrapper is used as a cache key or
 * hashed therefore gives it a different key.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.FilterWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;

/**
 * Wraps a query and decides whether the query cache may keep its matches: only once caching is
 * enabled, whatever the wrapped query says.
 */
public class CachingQueryWrapper extends Query {

    private final Query query;
    /**
     * Off by default, so a new wrapper lets no segment be cached until enableCaching is called.
     */
    private boolean cachingEnabled = false;

    public CachingQueryWrapper(Query query) {
        this.query = Objects.requireNonNull(query);
    }

    public void enableCaching() {
        this.cachingEnabled = true;
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public Query rewrite(IndexSearcher searcher) throws IOException {
        Query rewritten = query.rewrite(searcher);
        // Returning this when the inner query is unchanged ends the searcher's rewrite loop, which
        // repeats until rewrite returns the same object.
        if (rewritten == query) {
            return this;
        }
        CachingQueryWrapper wrapper = new CachingQueryWrapper(rewritten);
        // The flag is copied so the rewritten wrapper keeps the caching decision.
        wrapper.cachingEnabled = cachingEnabled;
        return wrapper;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        return new FilterWeight(this, query.createWeight(searcher, scoreMode, boost)) {
            @Override
            public boolean isCacheable(LeafReaderContext context) {
                // The inner weight's own answer is ignored: this returns false for every segment
                // until caching is enabled.
                return cachingEnabled;
            }
        };
    }

    @Override
    public void visit(QueryVisitor visitor) {
        // The inner query is reported as a required clause under this wrapper.
        query.visit(visitor.getSubVisitor(BooleanClause.Occur.MUST, this));
    }

    @Override
    public String toString(String field) {
        return "CachingQueryWrapper(" + query.toString(field) + ")";
    }

    @Override
    public boolean equals(Object other) {
        // Including the flag keeps enabled and disabled wrappers of the same query apart as cache
        // keys.
        return sameClassAs(other) && cachingEnabled == ((CachingQueryWrapper) other).cachingEnabled
                && query.equals(((CachingQueryWrapper) other).query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classHash(), query, cachingEnabled);
    }
}
