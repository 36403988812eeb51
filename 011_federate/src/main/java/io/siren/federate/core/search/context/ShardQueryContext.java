/*
 * Wraps a SearchExecutionContext and adds what shard queries over staged data need: the staging
 * service, a query cache, an optional shard filter and field data for staged inputs, all supplied
 * by subclasses. Per-query shard caches live in the map that getCacheMap returns.
 */
package io.siren.federate.core.search.context;

import io.siren.federate.core.index.ShardQueryCache;
import io.siren.federate.core.index.query.ShardQueryFilter;
import io.siren.federate.core.io.block.NamedWritableBlock;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.staging.DataStagingService;

import java.util.Optional;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;

public abstract class ShardQueryContext extends SearchExecutionContext
    implements QueryCacheStore {

  public ShardQueryContext(SearchExecutionContext source) {
    super(source);
  }

  public abstract DataStagingService getDataStagingService();

  public abstract QueryCache getQueryCache();

  public abstract Optional<ShardQueryFilter> getShardFilter();

  public abstract FieldDataProvider createFieldData(
      String jobId, PhysicalField[] fields, NamedWritableBlock[] dataIds);

  @Override
  public void putShardCache(Query query, ShardQueryCache shardCache) {
    getCacheMap().put(query, shardCache);
  }

  @Override
  public ShardQueryCache getShardCache(Query query) {
    // A query with no stored cache gets ShardQueryCache.EMPTY, never null; keys match by Query
    // equality.
    return getCacheMap().getOrDefault(query, ShardQueryCache.EMPTY);
  }
}
