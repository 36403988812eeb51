/*
 * Runs a scrolled Elasticsearch search to the end and hands every hit to a caller-supplied
 * consumer. scrollAll drives the search, scroll, clear cycle, and collectById builds on it to
 * gather hits into a map. Every blocking call waits up to ConnectorSettings.defaultActionTimeout.
 */
package io.siren.federate.connector.n;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class ScrollSearch {
    /**
     * Iterate all the values for the search request.
     * @param client the Elasticsearch client.
     * @param searchRequest the search request.
     * @param hitConsumer the function to apply to each hit.
     * @return the number of hits passed to the consumer.
     */
    public static long scrollAll(final Client client, final SearchRequest searchRequest, final Consumer<SearchHit> hitConsumer) {
        long hitCount = 0;
        SearchResponse response = client.search(searchRequest).actionGet(ConnectorSettings.defaultActionTimeout);

        // Every distinct scroll id seen is kept here so that the finally block can release all of
        // them.
        final Set<String> scrollIds = new HashSet<>();
        if (response.getScrollId() != null) {
            scrollIds.add(response.getScrollId());
        }

        try {
            final int failedShards = response.getFailedShards();
            // A page with failed shards is treated as an error rather than returned as partial
            // results. The finally block still clears the scroll.
            if (failedShards > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }

            // The loop stops at the first empty page, which marks the end of the scroll.
            while (response.getHits().getHits().length > 0) {
                final SearchHits searchHits = response.getHits();
                hitCount += searchHits.getHits().length;
                searchHits.iterator().forEachRemaining(hitConsumer);

                // With no scroll id the request was not a scroll, so only the first page is
                // consumed.
                if (response.getScrollId() == null) {
                    break;
                }

                // Update scroll request and continue
                final SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());
                // The same timeout value serves as the keep-alive for the scroll context.
                scrollRequest.scroll(ConnectorSettings.defaultActionTimeout);

                response = client.searchScroll(scrollRequest).actionGet(ConnectorSettings.defaultActionTimeout);

                if (response.getScrollId() != null) {
                    scrollIds.add(response.getScrollId());
                }

                final int errorCount = response.getFailedShards();
                if (errorCount > 0) {
                    throw new ElasticsearchException("Got failed shards while scrolling.");
                }
            }
        } finally {
            // This also runs when the consumer or a shard check throws, so scroll contexts are
            // released on failure too.
            if (scrollIds.size() > 0) {
                final ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                for (String scrollId : scrollIds) {
                    clearScrollRequest.addScrollId(scrollId);
                }
                client.clearScroll(clearScrollRequest).actionGet(ConnectorSettings.defaultActionTimeout);
            }
        }
        return hitCount;
    }

    /**
     * Maps each hit's id to the function's result. Duplicate ids keep the last value, so the map
     * can be smaller than the number of hits scrolled.
     */
    public static <T> Map<String, T> collectById(final Client client, final SearchRequest searchRequest,
                                                 final Function<SearchHit, T> hitConsumer) {
        final Map<String, T> results = new HashMap<>();
        scrollAll(client, searchRequest, searchHit -> {
            results.put(searchHit.getId(), hitConsumer.apply(searchHit));
        });
        return results;
    }
}
