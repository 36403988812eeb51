/*
 * Extends Lucene's LRU query cache so that every query's matching documents are cached per
 * segment, as long as the top-level reader fits the RAM budget, and so that a cached doc id set
 * can be read back by query and leaf. doCache wraps each weight in a CachingWeight. Its scorer
 * paths look up the base cache, build a CacheAndCount from the inner weight's bulk scorer on a
 * miss, store it, and iterate it with a constant scorer. Base-class state (the lock, the
 * per-reader map, the unique query map, and the get, cacheImpl and putIfAbsent methods) is reached
 * through handles resolved once in the static block. The shared maps are read while holding the
 * base lock.
 */
package org.apache.lucene.search;

import io.siren.federate.core.index.query.DataIdQuery;
import io.siren.federate.core.util.UnsafeUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;

/**
 * Custom version of the LRUQueryCache.
 * Every query is cached, unless the segment is too large for the RAM budget,
 * and the cached doc id sets can be read back directly.
 */
public abstract class SegmentQueryCache extends LRUQueryCache {

    private final Logger logger;
    /**
     * Copy of the RAM budget passed to the base class, used by fitsInCacheBudget to decide which
     * readers are small enough to cache.
     */
    private final long maxRamBytesUsed;
    /**
     * Handles on private members of LRUQueryCache and its nested LeafCache and CacheAndCount
     * classes, resolved by name once when the class loads and shared by every instance.
     */
    private static final Field lockField;
    private static final Field cacheField;
    private static final Field uniqueQueriesField;
    private static final Field leafCacheCacheField;
    private static final Field emptyCacheAndCountField;
    private static final Field cacheAndCountCacheField;
    private static final Method getMethod;
    private static final Method cacheImplMethod;
    private static final Method putIfAbsentMethod;

    /**
     * Shared empty CacheAndCount taken from the static EMPTY field of the base class; it is
     * returned when the inner weight has no bulk scorer for a segment.
     */
    private static final CacheAndCount emptyCache;

    /**
     * The base class's own lock object, so that the reads done here are serialized with the base
     * cache's updates.
     */
    private final ReentrantLock cacheLock;

    static {
        lockField = UnsafeUtil.findField(LRUQueryCache.class, "lock");
        cacheField = UnsafeUtil.findField(LRUQueryCache.class, "cache");
        uniqueQueriesField = UnsafeUtil.findField(LRUQueryCache.class, "uniqueQueries");
        leafCacheCacheField = UnsafeUtil.findFieldByClassName("org.apache.lucene.search.LRUQueryCache$LeafCache", "cache");
        emptyCacheAndCountField = UnsafeUtil.findFieldByClassName("org.apache.lucene.search.LRUQueryCache$CacheAndCount", "EMPTY");
        cacheAndCountCacheField = UnsafeUtil.findFieldByClassName("org.apache.lucene.search.LRUQueryCache$CacheAndCount", "cache");
        getMethod = UnsafeUtil.findMethod(LRUQueryCache.class, "get", Query.class, IndexReader.CacheHelper.class);
        cacheImplMethod = UnsafeUtil.findMethod(LRUQueryCache.class, "cacheImpl", BulkScorer.class, int.class);
        putIfAbsentMethod = UnsafeUtil.findMethod(LRUQueryCache.class, "putIfAbsent", Query.class, CacheAndCount.class, IndexReader.CacheHelper.class);
        // EMPTY is static, so it is read with a null instance.
        emptyCache = (CacheAndCount) UnsafeUtil.getFieldValue(emptyCacheAndCountField, null);
    }

    public SegmentQueryCache(Settings settings, int maxSize, long maxRamBytesUsed) {
        // The leaf predicate accepts every segment, so no leaf is excluded by the base class; the
        // size check is done in CachingWeight instead.
        super(maxSize, maxRamBytesUsed, context -> true, Float.MAX_VALUE);
        this.maxRamBytesUsed = maxRamBytesUsed;
        logger = Loggers.getLogger(SegmentQueryCache.class, Node.NODE_NAME_SETTING.get(settings));
        // Read after super() returns, since the base constructor creates the lock that this field
        // must share.
        cacheLock = (ReentrantLock) UnsafeUtil.getFieldValue(lockField, this);
    }

    @Override
    public Weight doCache(Weight weight, QueryCachingPolicy policy) {
        while (weight instanceof CachingWeight) {
            weight = ((CachingWeight) weight).innerWeight;
        }
        return new CachingWeight(weight);
    }

    /*
     *  Get docIdSet from cache
     */
    public Optional<DocIdSet> getCachedDocIdSet(Query key, LeafReaderContext context) throws IOException {
        assert !(key instanceof BoostQuery);
        assert !(key instanceof ConstantScoreQuery);

        final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
        if (cacheHelper == null) {
            return Optional.empty();
        }

        // All three maps belong to the base class and are only read here, so the whole lookup
        // holds its lock.
        cacheLock.lock();
        try {
            IndexReader.CacheKey readerKey = cacheHelper.getKey();
            Map cache = (Map) UnsafeUtil.getFieldValue(cacheField, this);
            Object leafCache = cache.get(readerKey);
            if (leafCache == null) {
                // key not present in the cache
                return Optional.empty();
            }

            Map<Query, Query> uniqueQueries = (Map<Query, Query>) UnsafeUtil.getFieldValue(uniqueQueriesField, this);
            Query singleton = uniqueQueries.get(key);
            if (singleton == null) {
                return Optional.empty();
            }

            Map<Query, CacheAndCount> leafCacheCache = (Map<Query, CacheAndCount>) UnsafeUtil.getFieldValue(leafCacheCacheField, leafCache);
            CacheAndCount cached = leafCacheCache.get(singleton);
            if (cached == null) {
                // key not present in the cache
                return Optional.empty();
            }
            // A zero count returns the shared empty set instead of reading the cached set field.
            if (cached.count() == 0) {
                return Optional.of(DocIdSet.EMPTY);
            } else {
                return Optional.of((DocIdSet) UnsafeUtil.getFieldValue(cacheAndCountCacheField, cached));
            }
        } finally {
            cacheLock.unlock();
        }

    }

    /**
     * Weight installed by doCache. It answers scorer and bulk scorer requests from the segment's
     * cached CacheAndCount, computing and storing it on a miss, and falls back to the inner weight
     * when the reader is too large. The scorers it builds give a constant score of 0 and need no
     * scores.
     */
    private class CachingWeight extends ConstantScoreWeight {

        /** The wrapped weight. */
        private final Weight innerWeight;

        CachingWeight(Weight in) {
            super(in.getQuery(), 1f);
            this.innerWeight = in;
        }

        /**
         * Takes maxDoc/8 bytes, one bit per document, as the worst-case bit set size and needs
         * five times that to stay below the budget. For example, maxDoc 8,000,000 gives 1,000,000
         * bytes and 5,000,000 in all, so a budget of 5,000,000 or less rejects it. The integer
         * division rounds down, so readers under 8 documents count as zero bytes.
         */
        private boolean fitsInCacheBudget(int maxDoc) {
            long worstCaseRamUsage = maxDoc / 8;
            long totalRamAvailable = maxRamBytesUsed;
            return worstCaseRamUsage * 5 < totalRamAvailable;
        }

        /**
         * Check whether this segment is eligible for caching: five times the
         * worst-case size of a bit set over the top-level reader must stay
         * below the RAM budget of the cache.
         */
        private boolean isSegmentCacheable(LeafReaderContext context) {
            // The top-level reader's maxDoc is used, not the segment's, so one large index turns
            // off caching for all of its segments at once.
            return fitsInCacheBudget(ReaderUtil.getTopLevelContext(context).reader().maxDoc());
        }

        /**
         * Get a DocIdSetIterator from the DocIdSet
         * if the values are not cached
         * compute it and put it into the cache
         * */
        private DocIdSetIterator getDocIdSetIterator(Query key, LeafReaderContext context) throws IOException {

            // A segment with no core cache helper cannot be keyed in the cache; null is handed
            // back to the scorer methods, which return null in turn.
            final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
            if (cacheHelper == null) {
                // this segment is not suitable for caching
                return null;
            }

            CacheAndCount cached;
            // Only the base get call runs under the lock; computing the set on a miss runs outside
            // it, so other threads are not held up meanwhile.
            SegmentQueryCache.this.cacheLock.lock();
            try {
                cached = (CacheAndCount) UnsafeUtil.invokeMethod(getMethod, SegmentQueryCache.this,  key, cacheHelper);
            } finally {
                SegmentQueryCache.this.cacheLock.unlock();
            }
            if (cached == null) {
                // On a miss the set is built from the inner weight and then offered to the base
                // cache with putIfAbsent.
                cached = computeCacheAndCount(context);
                if (logger.isDebugEnabled() && key instanceof DataIdQuery) {
                    DataIdQuery dq = (DataIdQuery) key;
                    logger.debug("add docIdSet={} to query cache: context={}, query={}, dataid={}", cached, context, dq, dq.getDataId());
                }
                UnsafeUtil.invokeMethod(putIfAbsentMethod, SegmentQueryCache.this,  key, cached, cacheHelper);
            }

            assert cached != null;
            return cached.iterator();

        }

        private CacheAndCount computeCacheAndCount(LeafReaderContext context) throws IOException {
            // A null bulk scorer means the inner weight matches nothing in this segment, so the
            // shared empty entry is used instead of building one.
            BulkScorer scorer = innerWeight.bulkScorer(context);
            if (scorer == null) {
                return emptyCache;
            } else {
                // cacheImpl consumes the bulk scorer over the segment's maxDoc documents and
                // returns the set together with its count.
                return (CacheAndCount) UnsafeUtil.invokeMethod(cacheImplMethod, SegmentQueryCache.this, scorer, context.reader().maxDoc());
            }
        }

        @Override
        public ScorerSupplier scorerSupplier(LeafReaderContext context) throws IOException {
            // The size check comes first, so oversized readers never touch the cache and use the
            // inner weight's own supplier.
            if (isSegmentCacheable(context) == false) {
                // segment not eligible for caching, bypass the cache and fall back
                // to the values
                logger.debug("Bypassing the cache due to too large segment");
                return innerWeight.scorerSupplier(context);
            }

            final DocIdSetIterator disi = getDocIdSetIterator(innerWeight.getQuery(), context);
            if (disi == null) {
                return null;
            }

            // The iterator is computed before the supplier is returned, so get and cost both use
            // the same cached set; leadCost is not used.
            return new ScorerSupplier() {

                @Override
                public Scorer get(long leadCost) {
                    return new ConstantScoreScorer(CachingWeight.this, 0f, ScoreMode.COMPLETE_NO_SCORES,  disi);
                }

                @Override
                public long cost() {
                    return disi.cost();
                }
            };
        }

        @Override
        public Scorer scorer(LeafReaderContext context) throws IOException {
            // Goes through scorerSupplier with the largest lead cost, so the size check and the
            // caching logic live in one place.
            ScorerSupplier scorerSupplier = scorerSupplier(context);
            if (scorerSupplier == null) {
                return null;
            }
            return scorerSupplier.get(Long.MAX_VALUE);
        }

        @Override
        public BulkScorer bulkScorer(LeafReaderContext context) throws IOException {
            if (isSegmentCacheable(context) == false) {
                // segment not eligible for caching, bypass the cache and fall back
                // to the values
                logger.debug("Bypassing the cache due to too large segment");
                return innerWeight.bulkScorer(context);
            }

            final DocIdSetIterator disi = getDocIdSetIterator(innerWeight.getQuery(), context);
            if (disi == null) {
                return null;
            }

            // Same route as scorerSupplier, but the constant scorer is wrapped in a
            // DefaultBulkScorer that walks the cached iterator.
            return new DefaultBulkScorer(new ConstantScoreScorer(this, 0f, ScoreMode.COMPLETE_NO_SCORES, disi));
        }

        @Override
        public boolean isCacheable(LeafReaderContext ctx) {
            // Cacheability is decided by the inner weight, not by this wrapper.
            return innerWeight.isCacheable(ctx);
        }

    }

}
