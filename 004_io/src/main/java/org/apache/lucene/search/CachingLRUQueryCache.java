/*
 * Extends Lucene's LRU query cache so that any weight it wraps is cached on each segment small
 * enough to fit, whatever caching policy is passed in, and lets callers look up a doc id set that
 * is already cached. The parent's private lock, maps and its get, cacheImpl and putIfAbsent
 * methods are resolved once into static reflection handles. The direct reads of the parent's maps,
 * and the get call, are done while holding the parent's own lock. doCache wraps a weight in
 * CachingWeight. Its scorer paths check the segment size, then get or compute the doc id set, and
 * serve a non-scoring constant-score scorer over it.
 */
package org.apache.lucene.search;

import io.siren.federate.core.index.query.DataIdQuery;
import io.siren.federate.core.util.Reflections;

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
 * An LRUQueryCache that caches the doc id sets of every segment that fits, ignoring the caching policy,
 * and lets callers look up the doc id set already cached for a query. The private state of LRUQueryCache
 * is reached through reflection.
 */
public abstract class CachingLRUQueryCache extends LRUQueryCache {

  private final Logger logger;
  private final long maxRamBytesUsed;

  /**
   * Handles to three private fields of LRUQueryCache: its lock, its map from reader cache key to
   * leaf cache, and its map that holds the canonical instance of each query. They are read on this
   * instance with Reflections.getFieldValue.
   */
  private static final Field LOCK_FIELD = Reflections.getField(LRUQueryCache.class, "lock");
  private static final Field CACHE_FIELD = Reflections.getField(LRUQueryCache.class, "cache");
  private static final Field UNIQUE_QUERIES_FIELD = Reflections.getField(LRUQueryCache.class, "uniqueQueries");

  /**
   * The query-to-doc-id-set map inside a leaf cache. It is resolved by class name because
   * LeafCache is a private nested class.
   */
  private static final Field LEAF_CACHE_FIELD = Reflections.getField(
          "org.apache.lucene.search.LRUQueryCache$LeafCache",
          "cache"
  );

  /**
   * Parent methods called through reflection. get returns the cached set, or null on a miss.
   * cacheImpl builds a set from a bulk scorer over maxDoc documents. putIfAbsent stores a computed
   * set.
   */
  private static final Method GET_METHOD = Reflections.getMethod(LRUQueryCache.class,
          "get", Query.class, IndexReader.CacheHelper.class);
  private static final Method CACHE_IMPL_METHOD = Reflections.getMethod(
                  LRUQueryCache.class, "cacheImpl", BulkScorer.class, int.class);

  private static final Method PUT_IF_ABSENT_METHOD = Reflections.getMethod(LRUQueryCache.class,
          "putIfAbsent",
          Query.class, DocIdSet.class,
          IndexReader.CacheHelper.class);

  /**
   * The parent's own lock, so that reads done here synchronize with the parent's updates to the
   * same maps.
   */
  private final ReentrantLock cacheLock;

  public CachingLRUQueryCache(Settings settings, int maxSize, long maxRamBytesUsed) {
    // The leaf predicate always answers true and Float.MAX_VALUE is passed as the last argument,
    // so the parent does not exclude segments on its own; the size limit comes from
    // segmentFitsInCache.
    super(
            maxSize, maxRamBytesUsed, context -> true, Float.MAX_VALUE
    );
    // Kept here because CachingWeight's size check needs it.
    this.maxRamBytesUsed = maxRamBytesUsed;
    // Logger tagged with the node name read from the settings.
    logger = Loggers.getLogger(CachingLRUQueryCache.class, new String[]{Node.NODE_NAME_SETTING.get(settings)});
    // Read after super() so the parent has already created the lock.
    cacheLock = (ReentrantLock) Reflections.getFieldValue(LOCK_FIELD, this);
  }

  @Override
  public Weight doCache(Weight weight, QueryCachingPolicy policy) {
    // Loops so that nested CachingWeights collapse to one layer; for example, doCache(doCache(w))
    // yields a single CachingWeight around w. The policy argument is not consulted.
    while (weight instanceof CachingWeight) {
      // unwrap weights that are already cached
      weight = ((CachingWeight) weight).delegate;
    }
    return new CachingWeight(weight);
  }

  /**
   * Returns the doc id set cached for the query on the given segment, if any.
   */
  public Optional<DocIdSet> getIfCached(Query key, LeafReaderContext context) {
    // Callers must pass the unwrapped query; when assertions are on, these reject boost and
    // constant-score wrappers.
    assert !(key instanceof BoostQuery);
    assert !(key instanceof ConstantScoreQuery);
    final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
    // A reader without a core cache helper has no cache entries, so the result is empty.
    if (cacheHelper == null) {
      return Optional.empty();
    }
    // The parent's lock guards its maps; every early return below still releases it through
    // finally.
    cacheLock.lock();
    try {
      IndexReader.CacheKey readerKey = cacheHelper.getKey();
      Map cache = (Map) Reflections.getFieldValue(CACHE_FIELD, this);
      final Object leafCache = cache.get(readerKey);
      if (leafCache == null) {
        return Optional.empty();
      }
      Map<Query, Query> uniqueQueries = (Map) Reflections.getFieldValue(UNIQUE_QUERIES_FIELD, this);
      // Swaps in the canonical instance that serves as the stored key. A query with no equal entry
      // in uniqueQueries gives empty.
      key = uniqueQueries.get(key);
      if (key == null) {
        return Optional.empty();
      }

      // Looked up with the canonical key; a reader that has a leaf cache but no entry for this
      // query yields empty.
      Map<Query, DocIdSet> leafCacheCache = (Map) Reflections.getFieldValue(LEAF_CACHE_FIELD, leafCache);
      DocIdSet cached = leafCacheCache.get(key);
      return Optional.ofNullable(cached);
    } finally {
      cacheLock.unlock();
    }
  }

  /**
   * Weight that serves the wrapped weight's matches from the per-segment doc id set cache.
   */
  private class CachingWeight extends ConstantScoreWeight {

        /**
         * The wrapped weight. It supplies the matches when a set is computed, and its scorers are
         * used directly for oversize segments.
         */
        private final Weight delegate;

        CachingWeight(Weight in) {
          // The score is fixed at 1 at the weight level, but the scorers built below pass 0 with
          // ScoreMode.COMPLETE_NO_SCORES.
          super(in.getQuery(), 1f);
          this.delegate = in;
        }

        /**
         * maxDoc / 8 truncates. For example, with maxRamBytesUsed at 1,000,000: maxDoc 1,599,992
         * gives 199,999 bytes, and 999,995 < 1,000,000, so the segment is cached. maxDoc 1,600,000
         * gives 200,000 bytes, and 1,000,000 is not less, so it is bypassed.
         */
        private boolean docCountFitsInCache(int maxDoc) {
          // worst case, one bit per document
          final long worstCaseRamUsage = maxDoc / 8;
          final long totalRamAvailable = maxRamBytesUsed;
          // only cache if the bit set takes less than a fifth of the cache
          return worstCaseRamUsage * 5 < totalRamAvailable;
        }

        private boolean segmentFitsInCache(LeafReaderContext context) {
          // Uses maxDoc of the top-level reader that holds this segment, not of the segment
          // itself, so every segment of one large index is treated alike.
          return docCountFitsInCache(ReaderUtil.getTopLevelContext(context).reader().maxDoc());
        }

        @Override
        public void extractTerms(Set<Term> terms) {
          // Term extraction passes straight to the wrapped weight.
          delegate.extractTerms(terms);
        }

        /**
         * Returns the cached doc id set for the query on the given segment, computing and caching it if absent.
         */
        private DocIdSet getOrLoadDocIdSet(Query key, LeafReaderContext context) throws IOException {
          // With no core cache helper, nothing is cached; EMPTY makes scorerSupplier and
          // bulkScorer return null.
          final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
          if (cacheHelper == null) {
            return DocIdSet.EMPTY;
          }
          DocIdSet docIdSet;
          // Only the lookup runs under the lock. The set is computed outside it, so two threads
          // that miss at once may both compute it before putIfAbsent is called.
          CachingLRUQueryCache.this.cacheLock.lock();
          try {
            docIdSet = (DocIdSet) Reflections.invoke(GET_METHOD,
                    CachingLRUQueryCache.this, key, cacheHelper);
          } finally {
            CachingLRUQueryCache.this.cacheLock.unlock();
          }

          // null from get means a miss.
          if (docIdSet == null) {
            // not cached yet: compute it and store it in the cache
            docIdSet = loadDocIdSet(context);
            // Only DataIdQuery keys are logged, together with their data id.
            if (logger.isDebugEnabled()
                    && key instanceof DataIdQuery) {
              DataIdQuery dq = (DataIdQuery) key;
              logger.debug("add docIdSet={} to query cache: context={}, query={}, dataid={}",
                      docIdSet, context, dq, dq.getDataId());
            }
            // Called here without taking cacheLock.
            Reflections.invoke(PUT_IF_ABSENT_METHOD,
                    CachingLRUQueryCache.this, key, docIdSet, cacheHelper);
          }
          assert docIdSet != null;

          return docIdSet;
        }

        private DocIdSet loadDocIdSet(LeafReaderContext context) throws IOException {
          // No bulk scorer means no matches on this segment. EMPTY is returned, and
          // getOrLoadDocIdSet stores it as the cached set.
          final BulkScorer scorer = delegate.bulkScorer(context);
          if (scorer == null) {
            return DocIdSet.EMPTY;
          }
          // cacheImpl drains the scorer into a doc id set sized for this segment's maxDoc.
          return (DocIdSet) Reflections.invoke(CACHE_IMPL_METHOD,
                  CachingLRUQueryCache.this, scorer, context.reader().maxDoc());
        }

        @Override
        public ScorerSupplier scorerSupplier(LeafReaderContext context) throws IOException {
          // For an oversize segment, the wrapped weight's scorer supplier is returned unchanged,
          // so nothing is read from or written to the cache.
          if (segmentFitsInCache(context) == false) {
            // this segment is not suitable for caching
            logger.debug("Bypassing the cache due to too large segment");
            return delegate.scorerSupplier(context);
          }

          final DocIdSet docIdSet = getOrLoadDocIdSet(delegate.getQuery(), context);
          // Identity check against the shared EMPTY instance, which is returned when there is no
          // cache helper or no bulk scorer.
          if (docIdSet == DocIdSet.EMPTY) {
            return null;
          }
          // A new iterator is taken per call and captured by the supplier below; a null iterator
          // also means no matches.
          final DocIdSetIterator disi = docIdSet.iterator();
          if (disi == null) {
            return null;
          }

          return new ScorerSupplier() {
            @Override
            public Scorer get(long LeadCost) {
              return new ConstantScoreScorer(CachingWeight.this, 0f, ScoreMode.COMPLETE_NO_SCORES, disi);
            }

            @Override
            public long cost() {
              // The cost comes from the cached set's iterator.
              return disi.cost();
            }
          };
        }

        @Override
        public Scorer scorer(LeafReaderContext context) throws IOException {
          // Reuses scorerSupplier so that the size check and cache lookup stay in one place, with
          // Long.MAX_VALUE as the lead cost.
          final ScorerSupplier scorerSupplier = scorerSupplier(context);
          if (scorerSupplier == null) {
            return null;
          }
          return scorerSupplier.get(Long.MAX_VALUE);
        }

        @Override
        public BulkScorer bulkScorer(LeafReaderContext context) throws IOException {
          // Same bypass rule as scorerSupplier, returning the wrapped weight's bulk scorer.
          if (segmentFitsInCache(context) == false) {
            // this segment is not suitable for caching
            logger.debug("Bypassing the cache due to too large segment");
            return delegate.bulkScorer(context);
          }

          final DocIdSet docIdSet = getOrLoadDocIdSet(delegate.getQuery(), context);
          if (docIdSet == DocIdSet.EMPTY) {
            return null;
          }
          final DocIdSetIterator disi = docIdSet.iterator();
          if (disi == null) {
            return null;
          }

          // Wraps the cached iterator in a non-scoring scorer that DefaultBulkScorer walks.
          return new DefaultBulkScorer(new ConstantScoreScorer(this, 0f, ScoreMode.COMPLETE_NO_SCORES, disi));
        }

        @Override
        public boolean isCacheable(LeafReaderContext ctx) {
          // Cacheability is delegated to the wrapped weight.
          return delegate.isCacheable(ctx);
        }
      }
}
