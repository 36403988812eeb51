/*
 * Builder for a WildcardClearScrollRequest, sent through the given federate clear-scroll action.
 * It starts from an empty request, and each setter returns the builder for chaining.
 */
package org.elasticsearch.action.search;

import java.util.List;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class WildcardClearScrollRequestBuilder extends ActionRequestBuilder<WildcardClearScrollRequest, ClearScrollResponse> {

    public WildcardClearScrollRequestBuilder(ElasticsearchClient client, FederateClearScrollActionType action) {
        super(client, action, new WildcardClearScrollRequest());
    }

    /**
     * Sets the scroll ids to clear.
     */
    public WildcardClearScrollRequestBuilder setScrollIds(List<String> cursorIds) {
        request.setScrollIds(cursorIds);
        return this;
    }

    /**
     * Adds a scroll id to clear.
     */
    public WildcardClearScrollRequestBuilder addScrollId(String cursorId) {
        request.addScrollId(cursorId);
        return this;
    }
}
