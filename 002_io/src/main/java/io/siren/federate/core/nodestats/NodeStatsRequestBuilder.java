/*
 * Fluent client-side builder that starts from an empty NodeStatsRequest and forwards each flag
 * setter to it before the action is executed.
 */
package io.siren.federate.core.nodestats;

import org.elasticsearch.action.support.nodes.NodesOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class NodeStatsRequestBuilder
  extends NodesOperationRequestBuilder<NodeStatsRequest, NodeStatsResponse, NodeStatsRequestBuilder> {

  public NodeStatsRequestBuilder(ElasticsearchClient client, NodeStatsAction action) {
    // The wrapped request starts with all flags false, so a section is included only if it is
    // enabled here.
    super(client, action, new NodeStatsRequest());
  }

  /**
   * Each method changes the shared request in place and returns the builder for chaining.
   */
  public NodeStatsRequestBuilder enableAll() {
    request.enableAll();
    return this;
  }

  public NodeStatsRequestBuilder disableAll() {
    request.disableAll();
    return this;
  }

  public NodeStatsRequestBuilder setPlanner(boolean planner) {
    request.setPlanner(planner);
    return this;
  }

  public NodeStatsRequestBuilder setMemory(boolean memory) {
    request.setMemory(memory);
    return this;
  }

  public NodeStatsRequestBuilder setCache(boolean cache) {
    request.setCache(cache);
    return this;
  }

}
