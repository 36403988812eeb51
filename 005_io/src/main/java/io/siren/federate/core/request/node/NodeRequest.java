package io.siren.federate.core.request.node;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.transport.TransportRequest;

/**
 * A node based request.
 */
public abstract class NodeRequest extends TransportRequest {

    /**
     * Constructs a new node level request.
     */
    public NodeRequest() {
        super();
    }

    /**
     * Reads a node level request from a stream.
     */
    public NodeRequest(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Frees what this request holds. It is called once the node's reply or failure arrives, or
     * when sending fails.
     */
    public abstract void release();

}
