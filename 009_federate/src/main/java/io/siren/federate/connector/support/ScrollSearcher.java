/*
 * Runs a search and follows its scroll cursor page by page, mapping every hit through a
 * caller-supplied function into a map keyed by document id. Each scroll id seen is gathered in a
 * set and all are cleared in one request in the finally block, so cursors are released both on
 * success and when a page reports failed shards.
 */
package io.siren.federate.connector.support;

import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.SearchHit;

public class ScrollSearcher<T> {

    private final Client client;
    
    public ScrollSearcher(Client client) {
        this.client = client;
    }

    /**
     * If the request sets no scroll, the first response has no scroll id and only the first page
     * is read. A later hit with the same id overwrites the earlier value.
     */
    public Map<String, T> scrollAll(SearchRequest request, final Function<SearchHit, T> hitFunction) {
        // Each call blocks for at most the default action timeout.
        SearchResponse response = client.search(request).actionGet(ConnectorSettings.defaultActionTimeout);

        Set<String> scrollIds = new HashSet<>();

        if (response.getScrollId() != null) {
            scrollIds.add(response.getScrollId());
        }

        Map<String, T> result = new HashMap<>();

        try {
            if (response.getFailedShards() > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }

            while (true) {
                // An empty page marks the end of the scroll.
                if (response.getHits().getHits().length <= 0) {
                    break;
                }

                // Add all hits to result
                response.getHits().iterator().forEachRemaining(hit -> result.put(hit.getId(), hitFunction.apply(hit)));

                if (response.getScrollId() == null) {
                    break;
                }

                SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());

                // Keeps the cursor alive for the next page for the same period as the call
                // timeout.
                scrollRequest.scroll(ConnectorSettings.defaultActionTimeout);

                response = client.searchScroll(scrollRequest).actionGet(ConnectorSettings.defaultActionTimeout);

                // Kept in a set, so an id repeated across pages is cleared once.
                if (response.getScrollId() != null) {
                    scrollIds.add(response.getScrollId());
                }

                if (response.getFailedShards() > 0) {
                    throw new ElasticsearchException("Got failed shards while scrolling.");
                }
            }

            return result;

        } finally {
            // Clean up all scroll IDs
            if (scrollIds.size() > 0) {
                ClearScrollRequest clearScroll = new ClearScrollRequest();

                for (String scrollId : scrollIds) {
                    clearScroll.addScrollId(scrollId);
                }

                // A failure here propagates and replaces any exception already thrown from the try
                // block.
                client.clearScroll(clearScroll).actionGet(ConnectorSettings.defaultActionTimeout);
            }
        }
    }

}
