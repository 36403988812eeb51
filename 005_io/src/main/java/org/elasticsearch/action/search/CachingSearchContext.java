/*
 * Adds abstract hooks to a copied search execution context for the data staging service, the query
 * cache, a point-in-time data source and per-job field data lookups. Shard caches are read and
 * written through the map that the subclass returns from getCachedShards.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.index.QueryShardCache;
import io.siren.federate.core.index.query.PointInTimeQueryShardCache;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.data.DataStagingService;

import java.util.Optional;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;

public abstract class CachingSearchContext extends SearchExecutionContext implements ShardQueryCache {

  public CachingSearchContext(SearchExecutionContext source) {
    super(source);
  }

  public abstract DataStagingService getDataStagingService();

  public abstract QueryCache getQueryCache();

  public abstract Optional<PointInTimeQueryShardCache> findDataSource();

  public abstract FieldDataLookup createFieldDataLookup(String jobId, ProjectField[] fields, DataId[] dataIds);

  @Override
  public void putShardCache(Query key, QueryShardCache cacheShard) {
    // A second put with an equal query key replaces the earlier entry.
    getCachedShards().put(key, cacheShard);
  }

  @Override
  public QueryShardCache getShardCache(Query key) {
    // A missing key yields QueryShardCache.EMPTY rather than null.
    return getCachedShards().getOrDefault(key, QueryShardCache.EMPTY);
  }

}
