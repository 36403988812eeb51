/*
 * Carries a benchmark's settings to the nodes: test type, packet size, thread count, packet count
 * and target node names. The defaults are an upload-packet test, 1 MiB packets, one thread and 50
 * packets. Setters return this so calls can be chained. The request id is generated once on
 * creation and travels with the request, so every node receives the same id. The benchmarks use it
 * as both their job id and their data id.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.UUIDs;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class BenchmarkNodesRequest extends BaseNodesRequest<BenchmarkNodesRequest> {

    private final String requestId;

    private BenchmarkFactory.BenchmarkType testType = BenchmarkFactory.BenchmarkType.UPLOAD_PACKET;
    /**
     * Default packet size in bytes: 1024 * 1024 = 1,048,576.
     */
    private int packetSize = 1024 * 1024; // 1 MiB
    private int threadCount = 1;

    private String[] targetNodes;

    private int packetCount = 50;

    public BenchmarkNodesRequest(String... nodesIds) {
        super(nodesIds);

        // A random base64 UUID, so requests built separately get distinct benchmark ids.
        requestId = UUIDs.base64UUID();
    }

    public BenchmarkNodesRequest(StreamInput in) throws IOException {
        super(in);

        this.requestId = in.readString();
        this.testType = in.readEnum(BenchmarkFactory.BenchmarkType.class);
        this.packetSize = in.readInt();
        this.threadCount = in.readInt();
        this.targetNodes = in.readStringArray();
        this.packetCount = in.readInt();
    }

    public final String getBenchmarkId() {
        return this.requestId;
    }

    public final BenchmarkFactory.BenchmarkType getTestType() {
        return this.testType;
    }

    public final BenchmarkNodesRequest setTestType(BenchmarkFactory.BenchmarkType testType) {
        this.testType = testType;
        return this;
    }

    public final int getPacketSize() {
        return packetSize;
    }

    public final BenchmarkNodesRequest setPacketSize(int packetSize) {
        this.packetSize = packetSize;
        return this;
    }

    public final int getThreadCount() {
        return this.threadCount;
    }

    public final BenchmarkNodesRequest setThreadCount(int nThreads) {
        this.threadCount = nThreads;
        return this;
    }

    public final String[] getTargetNodes() {
        return targetNodes;
    }

    public final BenchmarkNodesRequest setTargetNodes(String[] targetNodes) {
        this.targetNodes = targetNodes;
        return this;
    }

    public final int getPacketCount() {
        return this.packetCount;
    }

    public final BenchmarkNodesRequest setPacketCount(int packetCount) {
        this.packetCount = packetCount;
        return this;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Fields are read back positionally, so this order must match the stream constructor
        // exactly.
        super.writeTo(out);

        out.writeString(requestId);
        out.writeEnum(testType);
        out.writeInt(packetSize);
        out.writeInt(threadCount);
        out.writeStringArrayNullable(targetNodes);
        out.writeInt(packetCount);
    }

}
