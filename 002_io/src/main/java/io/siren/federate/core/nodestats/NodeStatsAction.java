/*
 * Action type that identifies the node-stats monitoring action by its name and creates empty
 * NodeStatsResponse instances.
 */
package io.siren.federate.core.nodestats;

import org.elasticsearch.action.ActionType;

public class NodeStatsAction extends ActionType<NodeStatsResponse> {

  public static final NodeStatsAction INSTANCE = new NodeStatsAction();
  public static final String NAME = "cluster:monitor/federate/nodes/stats";

  private NodeStatsAction() {
    super(NAME);
  }

  public NodeStatsResponse newStatsResponse() {
    return new NodeStatsResponse();
  }

  /**
   * Delegates to newStatsResponse, so both methods return a fresh empty response.
   */
  public NodeStatsResponse newResponse() {
    return newStatsResponse();
  }
}
