package io.siren.federate.session.action.admin.cluster;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;

/**
 * Asks the given nodes, or all nodes when none is given, for their sessions.
 */
public class GetSessionsRequest extends BaseNodesRequest<GetSessionsRequest> {

    public GetSessionsRequest(String... nodesIds) {
        super(nodesIds);
    }
}
