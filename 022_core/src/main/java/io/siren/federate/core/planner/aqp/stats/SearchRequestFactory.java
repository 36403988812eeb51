/*
 * Builds the size-zero search requests that the estimators send to Elasticsearch. One form targets
 * named indices with a routing preference and index options; the other targets a point-in-time id.
 * Both set request caching, total-hits tracking and runtime mappings, and the caller adds the
 * query and any aggregations.
 */
package io.siren.federate.core.planner.aqp.stats;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public abstract class SearchRequestFactory {

    // Constructs a new search request with the given client, indices, preference,
    // trackTotalHits and runtime mappings
    protected SearchRequestBuilder newSearchRequest(final Client client,
                                                    final String[] indices,
                                                    final IndicesOptions indicesOptions,
                                                    final String preference,
                                                    final boolean cacheEnabled,
                                                    final boolean trackTotalhits,
                                                    final Map<String, Object> runtimeMappings) {

        // Size is 0, so no hits are returned, only counts and aggregations; the preference keeps
        // repeated requests on the same shard copies.
        return new SearchRequestBuilder(client)
                .setIndices(indices)
                .setSource(new SearchSourceBuilder().
                        trackTotalHits(trackTotalhits)
                        .size(0)
                        .runtimeMappings(runtimeMappings))
                .setPreference(preference)
                .setIndicesOptions(indicesOptions)
                .setRequestCache(cacheEnabled);

    }

    // Constructs a new search request with the given client, PIT id, trackTotalHits and runtime mappings
    protected SearchRequestBuilder newPitSearchRequest(final Client client, final String pitId, final boolean cacheEnabled, final boolean trackTotalHits,
                                                       final Map<String, Object> runtimeMappings) {
        // No indices, preference or index options are set, because in Elasticsearch the
        // point-in-time id already fixes the shards searched.
        return new SearchRequestBuilder(client)
                .setRequestCache(cacheEnabled)
                .setSource(new SearchSourceBuilder()
                        .runtimeMappings(runtimeMappings)
                        .pointInTimeBuilder(new PointInTimeBuilder(pitId))
                        .trackTotalHits(trackTotalHits)
                        .size(0));
    }


}
