/*
 * Request for the upload-packet action, holding the target nodes and the byte packet to send to
 * each of them.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class UploadPacketNodesRequest extends BaseNodesRequest<UploadPacketNodesRequest> {

    private byte[] packet;

    /**
     * The packet stays null until setPacket is called.
     */
    public UploadPacketNodesRequest(DiscoveryNode... concreteNodes) {
        super(concreteNodes);
    }

    /**
     * Reads the base fields first and then the packet, the same order that writeTo writes them.
     */
    public UploadPacketNodesRequest(StreamInput in) throws IOException {
        super(in);
        packet = in.readByteArray();
    }

    public final byte[] getPacket() {
        return packet;
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public final UploadPacketNodesRequest setPacket(byte[] packet) {
        this.packet = packet;
        return this;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeByteArray(packet);
    }

}
