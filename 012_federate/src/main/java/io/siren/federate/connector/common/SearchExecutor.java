package io.siren.federate.connector.common;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.SearchHits;

/**
 * Runs a search and hands its hits to a listener.
 */
public final class SearchExecutor {

    private SearchExecutor() {
    }

    /**
     * The hits belong to the search response, which is released once the listener returns, so
     * the listener must read them before it returns.
     */
    public static void execute(Client client, SearchRequest request, ActionListener<SearchHits> listener) {
        client.execute(TransportSearchAction.TYPE, request, listener.map(response -> response.getHits()));
    }
}
