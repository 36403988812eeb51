/*
 * Caches per-segment query results as DocIdSets on top of Lucene's LRU query cache, reusing its
 * storage, eviction and lock. The parent's private lock, its cache maps, and its get, cacheImpl
 * and putIfAbsent methods are reached by reflection, so this subclass reads and writes the same
 * structures the parent manages. doCache wraps each weight in a CachingWeight. On a miss, its
 * scorers compute the segment's set from the wrapped weight's bulk scorer and store it.
 * getCachedDocIdSet reads a stored set without running the query.
 */
package org.apache.lucene.search;

import io.siren.federate.core.reflection.ReflectionAccessor;
import io.siren.federate.core.index.query.DataIdQuery;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.Term;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;

/**
 * <p>This is a revised version of Lucene {@link org.apache.lucene.search.LRUQueryCache} that use {@link DocIdSet}
 * instead of {@link org.apache.lucene.util.BitSet}.</p>
 */
public abstract class SirenQueryCache2 extends LRUQueryCache {

    private final Logger logger;
    private final long maxRamBytes;

    /**
     * Reflective handles resolved once per class; they depend on these private members of
     * LRUQueryCache and of its inner LeafCache existing in the Lucene version on the classpath.
     */
    private static final Field lockField =
            ReflectionAccessor.getField(LRUQueryCache.class, "lock");
    private static final Field cacheField =
            ReflectionAccessor.getField(LRUQueryCache.class, "cache");
    private static final Field uniqueQueriesField =
            ReflectionAccessor.getField(LRUQueryCache.class, "uniqueQueries");
    private static final Field leafCacheField =
            ReflectionAccessor.getField("org.apache.lucene.search.LRUQueryCache$LeafCache", "cache");
    private static final Method getMethod =
            ReflectionAccessor.getMethod(
                    LRUQueryCache.class,
                    "get",
                    Query.class,
                    LeafReaderContext.class,
                    IndexReader.CacheHelper.class);
    private static final Method cacheImplMethod =
            ReflectionAccessor.getMethod(
                    LRUQueryCache.class, "cacheImpl", BulkScorer.class, int.class);
    private static final Method putIfAbsentMethod =
            ReflectionAccessor.getMethod(
                    LRUQueryCache.class,
                    "putIfAbsent",
                    Query.class,
                    LeafReaderContext.class,
                    DocIdSet.class,
                    IndexReader.CacheHelper.class);

    /**
     * The parent's own lock object, so each access below is excluded from concurrent work the
     * parent does under it.
     */
    private final ReentrantLock lock;

    /**
     * Create a new instance.
     */
    public SirenQueryCache2(final Settings settings, int maxSize, long maxRamBytesUsed) {
        // The leaf predicate accepts every segment; size eligibility is checked instead by
        // CachingWeight.isCacheableSegment.
        super(maxSize, maxRamBytesUsed, context -> true);
        this.lock = (ReentrantLock) ReflectionAccessor.getFieldValue(lockField, this);
        // Kept locally because isCacheableSize compares each reader against this budget.
        this.maxRamBytes = maxRamBytesUsed;
        this.logger = Loggers.getLogger(SirenQueryCache2.class, Node.NODE_NAME_SETTING.get(settings));
    }

    @Override
    public Weight doCache(Weight weight, QueryCachingPolicy policy) {
        // Unwrapping nested CachingWeights keeps a cached weight from being wrapped again, so each
        // query is cached at one level only.
        while (weight instanceof CachingWeight) {
            weight = ((CachingWeight) weight).delegate;
        }
        return new CachingWeight(weight);
    }

    /**
     * Returns empty when the segment has no core cache helper, when nothing is cached for the
     * reader, or when the query was never cached or has no entry in this segment; nothing is
     * computed here.
     */
    public Optional<DocIdSet> getCachedDocIdSet(Query key, LeafReaderContext context) {
        assert !(key instanceof BoostQuery);
        assert !(key instanceof ConstantScoreQuery);
        // Callers must pass the unwrapped query, as the asserts above require.
        final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
        if (cacheHelper == null) {
            return Optional.empty();
        }
        // The maps are shared with the parent, so all three reads happen under its lock and the
        // finally always releases it.
        this.lock.lock();
        try {
            IndexReader.CacheKey readerKey = cacheHelper.getKey();
            Map<IndexReader.CacheKey, ?> cache = (Map<IndexReader.CacheKey, ?>)
                    ReflectionAccessor.getFieldValue(cacheField, this);
            final Object leafCache = cache.get(readerKey);
            if (leafCache == null) {
                return Optional.empty();
            }
            Map<Query, Query> uniqueQueries = (Map<Query, Query>)
                    ReflectionAccessor.getFieldValue(uniqueQueriesField, this);

            // The per-reader map is looked up with the instance stored in uniqueQueries, so key is
            // first mapped to that stored instance.
            Query singleton = uniqueQueries.get(key);
            if (singleton == null) {
                return Optional.empty();
            }

            Map<Query, DocIdSet> leafCacheCache = (Map<Query, DocIdSet>)
                    ReflectionAccessor.getFieldValue(leafCacheField, leafCache);
            DocIdSet cached = leafCacheCache.get(singleton);
            return Optional.ofNullable(cached);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Constant-score weight that serves eligible segments from the cache and otherwise defers to
     * the wrapped weight.
     */
    private class CachingWeight extends ConstantScoreWeight {

        /**
         * Queries, terms and scorers for uncached segments all come from this weight.
         */
        private final Weight delegate;

        CachingWeight(Weight in) {
            super(in.getQuery(), 1f);
            this.delegate = in;
        }

        private boolean isCacheableSize(int maxDoc) {
            // The worst case is one bit per document, i.e. maxDoc/8 bytes. Example: a reader with
            // maxDoc 8,000,000 needs up to 1,000,000 bytes, so caching is allowed only when
            // maxRamBytes exceeds 5,000,000.
            final long worstCaseRamUsage = maxDoc / 8;
            final long totalRamAvailable = maxRamBytes;
            // Only cache if there is room for 5 worst-case entries of this reader.
            return worstCaseRamUsage * 5 < totalRamAvailable;
        }

        private boolean isCacheableSegment(LeafReaderContext context) {
            // Sizes against the top-level reader's maxDoc rather than the segment's, so all
            // segments of one reader get the same verdict.
            return isCacheableSize(
                    ReaderUtil.getTopLevelContext(context).reader().maxDoc());
        }

        @Override
        public void extractTerms(Set<Term> terms) {
            delegate.extractTerms(terms);
        }

        /**
         * Returns the stored set for key, computing and storing it on a miss. DocIdSet.EMPTY marks
         * both a segment without a core cache helper and a delegate without a bulk scorer.
         */
        private DocIdSet cacheDocIdSet(Query key, LeafReaderContext context)
                throws IOException {
            final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
            if (cacheHelper == null) {
                // this segment is not suitable for caching
                return DocIdSet.EMPTY;
            }

            // Only the lookup holds the lock; the set is computed after unlocking, so scoring a
            // segment does not block other users of the cache.
            SirenQueryCache2.this.lock.lock();
            DocIdSet docIdSet;
            try {
                docIdSet = (DocIdSet)
                        ReflectionAccessor.invoke(getMethod, SirenQueryCache2.this, key, context, cacheHelper);
            } finally {
                SirenQueryCache2.this.lock.unlock();
            }
            if (docIdSet == null) {
                docIdSet = computeDocIdSet(context);
                if (delegate.getQuery() instanceof DataIdQuery) {
                    DataIdQuery dq = (DataIdQuery) delegate.getQuery();
                    logger.debug("add docIdSet={} to query cache: context={}, query={}, dataid={}", docIdSet, context, dq, dq.getDataId());
                }
                // Stored under the delegate's query, which is the key that scorerSupplier and
                // bulkScorer pass in, so their later lookups find this entry.
                ReflectionAccessor.invoke(putIfAbsentMethod, SirenQueryCache2.this, delegate.getQuery(), context, docIdSet, cacheHelper);
            }
            assert docIdSet != null;
            return docIdSet;
        }

        private DocIdSet computeDocIdSet(LeafReaderContext context) throws IOException {
            // A null bulk scorer means no document in the segment can match, so EMPTY is returned
            // without building a set.
            final BulkScorer scorer = delegate.bulkScorer(context);
            if (scorer == null) {
                return DocIdSet.EMPTY;
            } else {
                // cacheImpl collects the bulk scorer's matches over the segment's maxDoc documents
                // into the set that gets cached.
                return (DocIdSet) ReflectionAccessor.invoke(cacheImplMethod, SirenQueryCache2.this, scorer, context.reader().maxDoc());
            }
        }

        @Override
        public ScorerSupplier scorerSupplier(LeafReaderContext context)
                throws IOException {

            // Size is checked before the core cache helper; failing either bypasses the cache and
            // uses the delegate's own supplier.
            if (!isCacheableSegment(context)) {
                logger.debug("Bypassing the cache due to too large segment");
                // this segment is not suitable for caching
                return delegate.scorerSupplier(context);
            }

            if (context.reader().getCoreCacheHelper() == null) {
                return delegate.scorerSupplier(context);
            }

            DocIdSet docIdSet = cacheDocIdSet(delegate.getQuery(), context);
            // Identity check: EMPTY is returned when the delegate has no scorer; null means no
            // matches.
            if (docIdSet == DocIdSet.EMPTY) {
                return null;
            }
            // The iterator is created once here; the supplier's scorer uses it, and cost reports
            // its estimate.
            DocIdSetIterator disi = docIdSet.iterator();
            if (disi == null) {
                return null;
            }

            return new ScorerSupplier() {
                @Override
                public Scorer get(long LeadCost) {
                    // Every match scores a constant 0 and no scores are requested, so only which
                    // documents match matters.
                    return new ConstantScoreScorer(CachingWeight.this, 0f, ScoreMode.COMPLETE_NO_SCORES, disi);
                }

                @Override
                public long cost() {
                    return disi.cost();
                }
            };
        }

        @Override
        public Scorer scorer(LeafReaderContext context) throws IOException {
            ScorerSupplier scorerSupplier = scorerSupplier(context);
            if (scorerSupplier == null) {
                return null;
            }
            // Long.MAX_VALUE gives the supplier no lead-cost bound.
            return scorerSupplier.get(Long.MAX_VALUE);
        }

        @Override
        public BulkScorer bulkScorer(LeafReaderContext context)
                throws IOException {

            // Same eligibility checks and null returns as scorerSupplier, but the cached iterator
            // is wrapped in a DefaultBulkScorer.
            if (!isCacheableSegment(context)) {
                logger.debug("Bypassing the cache due to too large segment");
                // this segment is not suitable for caching
                return delegate.bulkScorer(context);
            }

            if (context.reader().getCoreCacheHelper() == null) {
                return delegate.bulkScorer(context);
            }

            DocIdSet docIdSet = cacheDocIdSet(delegate.getQuery(), context);
            if (docIdSet == DocIdSet.EMPTY) {
                return null;
            }
            DocIdSetIterator disi = docIdSet.iterator();
            if (disi == null) {
                return null;
            }

            return new DefaultBulkScorer(new ConstantScoreScorer(this, 0f, ScoreMode.COMPLETE_NO_SCORES, disi));
        }

        @Override
        public boolean isCacheable(LeafReaderContext ctx) {
            // Eligibility follows the wrapped weight, so the wrapper never makes more segments
            // cacheable than the delegate allows.
            return delegate.isCacheable(ctx);
        }
    }
}
