/*
 * Wraps asynchronous searches so that the listener receives only the SearchHits. searchPaged runs
 * a two-step search: it first calls the request supplier with 0 to learn the total hit count, then
 * calls it again with that total and forwards the hits of the second search.
 */
package io.siren.federate.connector.search3;

import java.util.function.IntFunction;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.SearchHits;

public class SearchPager {
    public static void search(
            final Client client,
            final SearchRequest searchRequest,
            final ActionListener<SearchHits> listener) {
        // ActionListener.wrap routes any failure, whether from the search or thrown by the
        // listener's onResponse, to listener.onFailure.
        client.search(searchRequest, ActionListener.wrap(
                searchResponse -> {
                    final SearchHits hits = searchResponse.getHits();
                    listener.onResponse(hits);
                }, listener::onFailure));
    }

    public static void searchPaged(
            final Client client,
            final IntFunction<SearchRequest> searchRequestSupplier,
            final ActionListener<SearchHits> listener) {
        // the first request only probes the total hit count
        final SearchRequest request = searchRequestSupplier.apply(0);

        client.search(request,
            ActionListener.wrap(
                probingResult -> {
                    // A partial probe would undercount, so failed shards end the search before the
                    // second request.
                    if (probingResult.getFailedShards() > 0) {
                        listener.onFailure(new ElasticsearchException("Got failed shards while searching."));
                        return;
                    }

                    final SearchRequest secondRequest =
                        searchRequestSupplier.apply((int) probingResult.getHits().getTotalHits().value);
                    search(client, secondRequest, listener);
                }, listener::onFailure));
    }
}
