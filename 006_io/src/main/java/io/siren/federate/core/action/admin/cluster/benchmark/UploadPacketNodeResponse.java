/*
 * Per-node reply carrying nothing but the responding node. One constructor builds it locally; the
 * other decodes it from the transport stream.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;

public class UploadPacketNodeResponse extends BaseNodeResponse {

    public UploadPacketNodeResponse(DiscoveryNode node) {
        super(node);
    }

    public UploadPacketNodeResponse(StreamInput in) throws IOException {
        super(in);
    }
}
