package org.elasticsearch.action.search;

import java.util.List;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class FederateClearScrollRequestBuilder extends ActionRequestBuilder<FederateClearScrollRequest, ClearScrollResponse> {

    public FederateClearScrollRequestBuilder(ElasticsearchClient client, FederateClearScrollAction action) {
        super(client, action, new FederateClearScrollRequest());
    }

    /**
     * Sets the scroll ids to clear.
     */
    public FederateClearScrollRequestBuilder withScrollIds(List<String> cursorIds) {
        // Replaces any scroll ids already set.
        request.setScrollIds(cursorIds);
        return this;
    }

    /**
     * Adds a scrollId to the list of scroll ids to clear
     */
    public FederateClearScrollRequestBuilder withScrollId(String cursorId) {
        // Appends to the ids already set instead of replacing them.
        request.addScrollId(cursorId);
        return this;
    }
}
