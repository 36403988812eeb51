package io.siren.federate.core.planner.logical.cost.estimate;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;

/**
 * Base of the estimators, which run statistics searches on the indices of a scan.
 */
public abstract class EstimatorBase {

  /**
   * A search on the indices of a scan, with its indices options and runtime mappings. The
   * preference routes identical statistics searches to the same shard copies.
   */
  protected SearchRequestBuilder prepareSearch(Client client, String[] indices, IndicesOptions indicesOptions,
      String preference, boolean requestCache, Map<String, Object> runtimeMappings) {
    return new SearchRequestBuilder(client)
        .setIndices(indices)
        .setIndicesOptions(indicesOptions)
        .setPreference(preference)
        .setRequestCache(requestCache)
        .setRuntimeMappings(runtimeMappings);
  }
}
