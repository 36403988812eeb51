/*
 * Gathers per-node benchmark reports into one cluster response and renders them as settings,
 * summary and per-node sections. The settings fields are not set by the main constructor, only
 * through the setters. They are serialized after the node list, and the stream constructor reads
 * them back in that order. The summary pairs a throughput figure computed from the requested
 * packet size and count with the byte total the nodes actually reported.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.task.ReportFormatter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class BenchmarkNodesResponse extends BaseNodesResponse<NodeBenchmarkResponse> implements ToXContent {
    private BenchmarkFactory.BenchmarkType testType;
    private int packetSize;
    private int packetCount;
    private int threadCount;

    public BenchmarkNodesResponse(ClusterName clusterName, List<NodeBenchmarkResponse> nodes,
            List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public BenchmarkNodesResponse(StreamInput in) throws IOException {
        super(in);
        this.testType = in.readEnum(BenchmarkFactory.BenchmarkType.class);
        this.packetSize = in.readInt();
        this.packetCount = in.readInt();
        this.threadCount = in.readInt();
    }

    public final void setTestType(BenchmarkFactory.BenchmarkType testType) {
        this.testType = testType;
    }

    public final void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public final void setPacketCount(int packetCount) {
        this.packetCount = packetCount;
    }

    public final void setThreadCount(int nThreads) {
        this.threadCount = nThreads;
    }

    public final String formatThroughput() {
        // Adds up each node's own rate instead of dividing total bytes by total time, so nodes
        // that run in parallel add together. Example: 1 MiB packets × 50 = 52,428,800 bytes. A
        // node taking 1000 ms contributes 52,428.8 bytes/ms, which is 50.00 MB/s, and two such
        // nodes give 100.00 MB/s. With no nodes the sum stays 0.
        double bytesPerMillis = 0.0;
        for (NodeBenchmarkResponse nodeResponse : getNodes()) {
            bytesPerMillis += ((double) this.packetSize * this.packetCount
                    / nodeResponse.getReport().getTookInMillis());
        }
        double bytesPerSecond = bytesPerMillis * 1000; // Convert to bytes per second
        // A node reporting 0 ms makes its term infinite, or NaN if its byte count is also 0.
        // Non-finite totals therefore fall back to a fixed zero string instead of printing
        // Infinity or NaN.
        if (Double.isFinite(bytesPerSecond)) {
            // MB here means 1,048,576 bytes, and Locale.US fixes the decimal separator as a point.
            return String.format(Locale.US, "%.2f MB/s", bytesPerSecond / (1024.0 * 1024.0)); // Convert to MB/s and
                                                                                              // format with 2 decimal
                                                                                              // places
        } else {
            return "0.00 MB/s";
        }
    }

    /**
     * Counts the bytes the nodes actually reported as sent (each node's upload size), while
     * formatThroughput uses the requested sizes.
     */
    public final long getTotalBytes() {
        long bytes = 0;

        for (NodeBenchmarkResponse nodeResponse : getNodes()) {
            bytes += nodeResponse.getReport().getDataOutSize();
        }

        return bytes;
    }

    @Override
    protected List<NodeBenchmarkResponse> readNodesFrom(StreamInput in) throws IOException {
        // Each entry is read back with the NodeBenchmarkResponse stream constructor, mirroring
        // writeNodesTo, which writes each node with its own writeTo.
        return in.readCollectionAsList(NodeBenchmarkResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeBenchmarkResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // After the node data written by super, the order must match the stream constructor: type,
        // size, count, threads.
        super.writeTo(out);

        out.writeEnum(testType);
        out.writeInt(packetSize);
        out.writeInt(packetCount);
        out.writeInt(threadCount);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Opens named objects directly in the builder's current object and never opens or closes
        // an enclosing one, so the caller must already be inside an object.
        builder.startObject("settings");
        builder.field("type", testType);
        builder.field("packet_size", packetSize);
        builder.field("packet_count", packetCount);
        builder.field("threads", threadCount);
        builder.endObject();

        builder.startObject("summary");
        builder.field("throughput", formatThroughput());
        ReportFormatter.writeSize(builder, "upload_size", getTotalBytes());
        builder.endObject();

        builder.startObject("nodes");
        for (NodeBenchmarkResponse nodeResponse : getNodes()) {
            // Each node's section is keyed by its node id. A node without a report yields an empty
            // object, since reportToXContent writes nothing for a null report.
            builder.startObject(nodeResponse.getNode().getId());
            builder = nodeResponse.reportToXContent(builder, params);
            builder.endObject();
        }
        builder.endObject();

        return builder;
    }
}
