package io.siren.federate.core.request.node;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * A node based request of generic type {@link Request}
 */
public abstract class NodesRequest<Request> extends BaseNodesRequest<NodesRequest<Request>> {

    /**
     * Constructs a request targeting the given node ids.
     */
    public NodesRequest(final String... nodesIds) {
        // Ids are resolved to concrete nodes when the action runs, and only if no concrete nodes
        // were set before.
        super(nodesIds);
    }

    /**
     * Reads a request from a stream.
     */
    public NodesRequest(final StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Release the query handlers
     */
    public abstract void execute();

}
