/*
 * Runs a search and, when it opens a scroll, keeps fetching scroll pages until a page comes back
 * empty or carries no scroll id. Every hit is handed to hitConsumer in order, and the method
 * returns how many hits were delivered. Every scroll id seen is collected so that the finally
 * block can clear all of them, even when a page reports failed shards or a call throws.
 */
package io.siren.federate.connector.search3;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

import io.siren.federate.connector.settings.ConnectorSettings;

public class ScrollUtils {
    public static long scrollAll(
            final Client client,
            final SearchRequest searchRequest,
            final Consumer<SearchHit> hitConsumer) {
        long totalHits = 0;
        SearchResponse response = client
                .search(searchRequest)
                .actionGet(ConnectorSettings.defaultActionTimeout);

        // A set, so an id repeated across pages is cleared only once.
        final Set<String> scrolls = new HashSet<>();

        if (response.getScrollId() != null) {
            scrolls.add(response.getScrollId());
        }

        try {
            if (response.getFailedShards() > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }

            // Example: pages of 100, 100 and 30 hits followed by an empty page return 230.
            while (response.getHits().getHits().length > 0) {
                final SearchHits hits = response.getHits();

                totalHits += hits.getHits().length;
                hits.iterator().forEachRemaining(hitConsumer);

                // Without a scroll id no next page can be requested, so a plain search ends after
                // its first page.
                if (response.getScrollId() == null) {
                    break;
                } else {
                    final SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());
                    // Also renews the scroll keep-alive for the next page.
                    scrollRequest.scroll(ConnectorSettings.defaultActionTimeout);
                    response = client
                            .searchScroll(scrollRequest)
                            .actionGet(ConnectorSettings.defaultActionTimeout);

                    if (response.getScrollId() != null) {
                        scrolls.add(response.getScrollId());
                    }

                    if (response.getFailedShards() > 0) {
                        throw new ElasticsearchException("Got failed shards while scrolling.");
                    }
                }
            }
        } finally {
            // Runs on success and failure alike; an exception thrown by the clear call itself
            // would replace any earlier exception.
            if (scrolls.size() > 0) {
                final ClearScrollRequest clearScrollRequest = new ClearScrollRequest();

                for (final String scroll : scrolls) {
                    clearScrollRequest.addScrollId(scroll);
                }

                client
                    .clearScroll(clearScrollRequest)
                    .actionGet(ConnectorSettings.defaultActionTimeout);
            }
        }

        return totalHits;
    }
}
