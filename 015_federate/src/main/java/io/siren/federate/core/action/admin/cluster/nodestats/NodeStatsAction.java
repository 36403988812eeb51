/*
 * Declares the singleton action type whose name string identifies the federate node statistics
 * request on the transport layer.
 */
package io.siren.federate.core.action.admin.cluster.nodestats;

import org.elasticsearch.action.ActionType;

public class NodeStatsAction extends ActionType<NodesStatsResponse> {

    public static final NodeStatsAction INSTANCE = new NodeStatsAction();
    public static final String NAME = "cluster:monitor/federate/nodes/stats";

    private NodeStatsAction() {
        super(NAME);
    }
}
