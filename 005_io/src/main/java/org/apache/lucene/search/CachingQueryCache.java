/*
 * Extends Lucene's LRU query cache so that each weight handed to doCache is wrapped for caching,
 * ignoring the given policy. The parent's private lock, per-reader map, unique-query map and
 * per-leaf maps are reached through reflection, resolved once when the class loads. A
 * CachingWeight looks up a segment's doc id set under the parent's lock, computes and stores it on
 * a miss, and serves it as a constant-score iterator. The outer getIfCached only reads and never
 * computes. Segments whose top-level reader is too large skip the cache and go to the wrapped
 * weight.
 */
package org.apache.lucene.search;

import io.siren.federate.core.index.query.InputDataQuery;
import io.siren.federate.core.util.ReflectionUtil;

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

public abstract class CachingQueryCache extends LRUQueryCache {

  private final Logger logger;
  private final long maxRamBytes;

  private static final Field lockField = ReflectionUtil.findField(LRUQueryCache.class, "lock");

  private static final Field cacheField = ReflectionUtil.findField(LRUQueryCache.class, "cache");

  private static final Field uniqueQueriesField = ReflectionUtil.findField(LRUQueryCache.class, "uniqueQueries");

  private static final Field leafCacheField = ReflectionUtil.findField("org.apache.lucene.search.LRUQueryCache$LeafCache", "cache");

  private static final Method getMethod = ReflectionUtil.findMethod(LRUQueryCache.class, "get", Query.class, IndexReader.CacheHelper.class);

  private static final Method cacheImplMethod = ReflectionUtil.findMethod(LRUQueryCache.class, "cacheImpl", BulkScorer.class, int.class);

  private static final Method putIfAbsentMethod = ReflectionUtil.findMethod(LRUQueryCache.class, "putIfAbsent", Query.class, DocIdSet.class, IndexReader.CacheHelper.class);

  private final ReentrantLock cacheLock;

  public CachingQueryCache(Settings settings, int maxSize, long maxRamBytesUsed) {
    // The leaf predicate accepts every segment, and the skip-cache factor is the largest float, so
    // neither limits what the parent would cache.
    super(maxSize, maxRamBytesUsed, context -> true, Float.MAX_VALUE);

    maxRamBytes = maxRamBytesUsed;
    logger = Loggers.getLogger(CachingQueryCache.class, Node.NODE_NAME_SETTING.get(settings));

    // This is the parent's own lock object, so lookups here are serialized with the parent's cache
    // maintenance.
    cacheLock = (ReentrantLock) ReflectionUtil.getFieldValue(lockField, this);
  }

  @Override
  public Weight doCache(Weight weight, QueryCachingPolicy policy) {
    // Unwrapping keeps wrappers from stacking, so the cache key is the innermost query.
    while (weight instanceof CachingWeight) {
      // unwrap weights that are already cached
      weight = ((CachingWeight) weight).delegate;
    }
    return new CachingWeight(weight);
  }

  /**
   * Returns empty in four cases: the reader has no core cache helper, no leaf cache exists for the
   * reader, the query was never recorded, or the leaf holds no entry. The key must already be
   * unwrapped, as the asserts require.
   */
  public Optional<DocIdSet> getIfCached(Query key, LeafReaderContext context) {
    assert !(key instanceof BoostQuery);
    assert !(key instanceof ConstantScoreQuery);
    final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
    if (cacheHelper == null) {
        // this reader has no cache helper
      return Optional.empty();
    }
    cacheLock.lock();
    try {
      IndexReader.CacheKey readerKey = cacheHelper.getKey();
      Map<IndexReader.CacheKey, Object> cache = (Map<IndexReader.CacheKey, Object>) ReflectionUtil.getFieldValue(cacheField, this);
      final Object leafCache = cache.get(readerKey);
      if (leafCache == null) {
        return Optional.empty();
      }
      final Map<Query, Query> uniqueQueries = (Map<Query, Query>) ReflectionUtil.getFieldValue(uniqueQueriesField, this);      
      // The leaf maps are keyed by the canonical instance recorded in uniqueQueries, so the lookup
      // switches to that instance before reading the leaf map.
      key = uniqueQueries.get(key);
      if (key == null) {
        return Optional.empty();
      }
      final Map<Query, DocIdSet> leafCacheCache = (Map<Query, DocIdSet>) ReflectionUtil.getFieldValue(leafCacheField, leafCache);
      final DocIdSet cached = leafCacheCache.get(key);
      return Optional.ofNullable(cached);
    } finally {
      cacheLock.unlock();
    }
  }

  private class CachingWeight extends ConstantScoreWeight {

    private final Weight delegate;

    CachingWeight(Weight in) {
      super(in.getQuery(), 1f);
      this.delegate = in;
    }

    /**
     * For example, maxDoc 8,000,000 gives 1,000,000 bytes, and five times that must stay strictly
     * below maxRamBytes. The division rounds down.
     */
    private boolean maxDocFitsCache(int maxDoc) {
      // worst case estimate: one bit per document
      long worstCaseRamUsage = maxDoc / Byte.SIZE;
      long totalRamAvailable = maxRamBytes;
      // a single entry may use at most a fifth of the RAM available to the cache
      return worstCaseRamUsage * 5 < totalRamAvailable;
    }

    /**
     * Because the top-level maxDoc is used, every segment of one reader either bypasses the cache
     * or uses it.
     */
    private boolean segmentFitsCache(LeafReaderContext context) {
      // the cost is estimated using the top-level reader
      return maxDocFitsCache(ReaderUtil.getTopLevelContext(context).reader().maxDoc());
    }

    /**
     * Returns the DocIdSet.EMPTY sentinel when there is no cache helper. On a miss, the set is
     * computed and inserted outside this lock, and the freshly computed set is returned.
     */
    private DocIdSet getIfCached(Query key, LeafReaderContext context) throws IOException {
      final IndexReader.CacheHelper cacheHelper = context.reader().getCoreCacheHelper();
      if (cacheHelper == null) {
        // this reader has no cache helper
        return DocIdSet.EMPTY;
      }

      // look up the cached doc id set
      DocIdSet docIdSet;
      cacheLock.lock();
      try {
        docIdSet = (DocIdSet)ReflectionUtil.invokeMethod(getMethod, CachingQueryCache.this, key, cacheHelper);
      } finally {
        cacheLock.unlock();
      }

      if (docIdSet == null) {
        docIdSet = computeDocIdSet(context);
        if (logger.isDebugEnabled()) {
          // Only InputDataQuery keys are logged, because the message includes their input data
          // name.
          if (key instanceof InputDataQuery) {
            final InputDataQuery dq = (InputDataQuery) key;
            logger.debug("add docIdSet={} to query cache: context={}, query={}, dataid={}", docIdSet, context, dq, dq.getInputDataName());
          }
        }
        // cache
        ReflectionUtil.invokeMethod(putIfAbsentMethod, CachingQueryCache.this, key, docIdSet, cacheHelper);
      }
      assert docIdSet != null;
      return docIdSet;
    }

    /**
     * Returns the DocIdSet.EMPTY sentinel when the wrapped weight has no bulk scorer for the
     * segment. Otherwise the parent's cacheImpl collects every match up to the segment's maxDoc.
     */
    private DocIdSet computeDocIdSet(LeafReaderContext context) throws IOException {
      final BulkScorer bulkScorer = delegate.bulkScorer(context);
      if (bulkScorer == null) {
        return DocIdSet.EMPTY;
      } else {
        return (DocIdSet) ReflectionUtil.invokeMethod(cacheImplMethod, CachingQueryCache.this, bulkScorer, context.reader().maxDoc());
      }
    }

    @Override
    public ScorerSupplier scorerSupplier(LeafReaderContext context) throws IOException {
      // The size check comes first, then the cache-helper check. Either one hands the segment
      // straight to the wrapped weight.
      if (segmentFitsCache(context) == false) {
        logger.debug("Bypassing the cache due to too large segment");
        return delegate.scorerSupplier(context);
      }

      if (context.reader().getCoreCacheHelper() == null) {
        return delegate.scorerSupplier(context);
      }

      final DocIdSet docIdSet = getIfCached(delegate.getQuery(), context);
      // This is an identity check against the sentinel, and returning null tells the caller the
      // segment has no matches.
      if (docIdSet == DocIdSet.EMPTY) {
        // no matching documents
        return null;
      }
      final DocIdSetIterator disi = docIdSet.iterator();
      if (disi == null) {
        // docIdSet.iterator() may return null when the set is empty
        return null;
      }

      // Lead cost is ignored, and every hit scores 0 because scores are not needed.
      return new ScorerSupplier() {
        @Override
        public Scorer get(long LeadCost) {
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
      ScorerSupplier supplier = scorerSupplier(context);
      if (supplier == null) {
        return null;
      }
      // A lead cost of Long.MAX_VALUE is passed, since the supplier ignores it anyway.
      return supplier.get(Long.MAX_VALUE);
    }

    @Override
    public BulkScorer bulkScorer(LeafReaderContext context) throws IOException {
      if (segmentFitsCache(context) == false) {
        logger.debug("Bypassing the cache due to too large segment");
        return delegate.bulkScorer(context);
      }

      if (context.reader().getCoreCacheHelper() == null) {
        return delegate.bulkScorer(context);
      }

      final DocIdSet docIdSet = getIfCached(delegate.getQuery(), context);
      if (docIdSet == DocIdSet.EMPTY) {
        return null;
      }
      final DocIdSetIterator disi = docIdSet.iterator();
      if (disi == null) {
        return null;
      }

      // The same cached iterator is wrapped, so bulk scoring matches the scorerSupplier path.
      return new DefaultBulkScorer(new ConstantScoreScorer(this, 0f, ScoreMode.COMPLETE_NO_SCORES, disi));
    }

    @Override
    public boolean isCacheable(LeafReaderContext ctx) {
      // Cacheability is taken from the wrapped weight.
      return delegate.isCacheable(ctx);
    }

  }

}
