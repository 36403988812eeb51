/*
 * Carries only the responding node. One constructor builds the acknowledgement on the node that
 * cleaned the jobs, and the other reads it back from the stream.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Acknowledges that a node has cleaned the requested jobs.
 */
public class CleanJobNodeResponse extends BaseNodeResponse {

    public CleanJobNodeResponse(DiscoveryNode node) {
        super(node);
    }

    public CleanJobNodeResponse(StreamInput in) throws IOException {
        super(in);
    }
}
