/*
 * Fluent builder that starts from a request with no node ids and all flags false, and passes each
 * flag setter through to that request.
 */
package io.siren.federate.core.action.admin.cluster.nodestats;

import org.elasticsearch.action.support.nodes.NodesOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class NodesStatsRequestBuilder extends NodesOperationRequestBuilder<NodesStatsRequest, NodesStatsResponse, NodesStatsRequestBuilder> {

    public NodesStatsRequestBuilder(ElasticsearchClient client, NodeStatsAction action) {
        super(client, action, new NodesStatsRequest());
    }

    /**
     * Each method changes the wrapped request in place, so later calls override earlier ones:
     * all() then setCache(false) leaves only planner and memory on.
     */
    public NodesStatsRequestBuilder all() {
        request.all();
        return this;
    }

    public NodesStatsRequestBuilder none() {
        request.none();
        return this;
    }

    public NodesStatsRequestBuilder setPlanner(boolean planner) {
        request.setPlanner(planner);
        return this;
    }

    public NodesStatsRequestBuilder setMemory(boolean memory) {
        request.setMemory(memory);
        return this;
    }

    public NodesStatsRequestBuilder setCache(boolean cache) {
        request.setCache(cache);
        return this;
    }
}
