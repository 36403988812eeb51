/*
 * Benchmarks raw packet upload. One random packet of packetSize bytes is sent packetCount times
 * through the client's upload-packet action, with target nodes taken in round-robin order, using a
 * fixed pool of threadCount threads. Each UploadWorker owns one UploadWorkerReport, counts its
 * packet before sending, and records the first response failure or any exception instead of
 * throwing. UploadReport sums the per-worker metrics overall and per node. The setters must all be
 * called before the runner executes.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketActionType;
import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketNodesRequest;
import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketNodesResponse;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TaskServices;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TimeoutTaskReport;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class UploadTask extends CancellableTask2<TaskServices> {

    private DiscoveryNode[] targetNodes;
    private int packetSize;
    private int packetCount;
    private int threadCount;
    /**
     * The client through which every UploadWorker executes the upload-packet action.
     */
    private Client client;

    public UploadTask(String id) {
        super(id);
    }

    public void setTargetNodes(DiscoveryNode[] targetNodes) {
        this.targetNodes = targetNodes;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public void setPacketCount(int packetCount) {
        this.packetCount = packetCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    protected ExecutionWorker createWorker() {
        return new ExecutionWorker(getTaskReport(), getExecutor()) {
            @Override
            protected void prepare() {
            }

            @Override
            protected void run() {
                // One packet array is shared by all workers, which only read it.
                byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);

                // A new pool is created for each run and shut down in the finally block.
                ExecutorService executor = Executors.newFixedThreadPool(threadCount);
                try {
                    for (int i = 0; i < packetCount; i++) {
                        // Round-robin target choice: with 5 packets and 2 nodes the indexes are 0,
                        // 1, 0, 1, 0, so node 0 gets 3 packets. An empty targetNodes array makes i
                        // % 0 throw an ArithmeticException.
                        executor.submit(new UploadWorker(packet, client, targetNodes[i%targetNodes.length], ((UploadReport)report).addWorkerReport()));
                    }
                    executor.shutdown();
                    // shutdown lets queued uploads finish, and this wait allows 60 seconds in
                    // total for all packets, not 60 per packet; exceeding it fails the task.
                    if (false == executor.awaitTermination(60, TimeUnit.SECONDS)) {
                        throw new ElasticsearchException("The upload task timed out");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before the interruption is wrapped and rethrown.
                    Thread.currentThread().interrupt();
                    throw new ElasticsearchException(e);
                } finally {
                    // Interrupts any uploads still running after a timeout or an error; after a
                    // normal termination it has nothing left to stop.
                    executor.shutdownNow();
                }
            }
        };
    }

    @Override
    protected Task2<TaskServices>.ResultBuilder newResultBuilder(TaskReport taskReport) {
        return new ResultBuilder(taskReport) {};
    }

    @Override
    protected TimeoutTaskReport createReport() {
        return new UploadReport();
    }

    @Override
    protected TaskRunner createExecutor() {
        return createWorker();
    }

    private static class UploadWorker implements Runnable {

        private final byte[] packet;
        private final Client client;
        private final DiscoveryNode node;
        private final UploadWorkerReport report;

        @SuppressWarnings("PMD.ArrayIsStoredDirectly")
        UploadWorker(byte[] packet, Client client, DiscoveryNode concreteNode, UploadWorkerReport taskWorkerReport) {
            this.packet = packet;
            this.client = client;
            this.node = concreteNode;
            this.report = taskWorkerReport;
            // Setting the node here means the report has a node even if the worker never runs,
            // which writeTo needs because it serializes node unconditionally.
            taskWorkerReport.setNode(concreteNode);
        }

        @Override
        public void run() {
            UploadPacketNodesRequest request = new UploadPacketNodesRequest(node);
            request.setPacket(packet);
            report.setNode(node);
            // Counts are recorded before sending, so failed uploads are counted as well.
            report.addDataInCount(1);
            report.addDataInSize(packet.length);
            report.addDataOutCount(1);
            report.addDataOutSize(packet.length);
            report.markStart();
            try {
                ActionFuture<UploadPacketNodesResponse> futureResponse = client.execute(UploadPacketActionType.INSTANCE, request);
                // Each request waits at most 60 seconds for its response.
                UploadPacketNodesResponse response = futureResponse.actionGet(60, TimeUnit.SECONDS);
                if (response.hasFailures()) {
                    // Only the first node failure of the response is kept.
                    report.setFailure(response.failures().get(0));
                }
            } catch (Exception e) {
                // Exceptions are stored rather than rethrown, so the pool task always completes
                // normally.
                report.setFailure(e);
            } finally {
                report.markStop();
            }
        }
    }
    
    public static class UploadReport extends TimeoutTaskReport {

        protected final List<UploadWorkerReport> workerReports = new CopyOnWriteArrayList<>();

        public UploadReport() {
            super();
        }

        public UploadReport(StreamInput in) throws IOException {
            super(in);
            workerReports.addAll(in.readCollectionAsList(UploadWorkerReport::new));
        }

        public UploadWorkerReport addWorkerReport() {
            UploadWorkerReport taskWorkerReport = new UploadWorkerReport();
            workerReports.add(taskWorkerReport);
            return taskWorkerReport;
        }

        @Override
        public int getDataInCount() {
            // Each data metric is the sum over all worker reports, or 0 with none.
            return workerReports.size() == 0 ? 0 : workerReports.stream().mapToInt(workerReport -> workerReport.getDataInCount()).sum();
        }

        @Override
        public long getDataInSize() {
            return workerReports.size() == 0 ? 0L : workerReports.stream().mapToLong(workerReport -> workerReport.getDataInSize()).sum();
        }

        @Override
        public int getDataOutCount() {
            return workerReports.size() == 0 ? 0 : workerReports.stream().mapToInt(workerReport -> workerReport.getDataOutCount()).sum();
        }

        @Override
        public long getDataOutSize() {
            return workerReports.size() == 0 ? 0L : workerReports.stream().mapToLong(workerReport -> workerReport.getDataOutSize()).sum();
        }

        public int getPacketCountFor(DiscoveryNode concreteNode) {
            // Counts only the workers whose node equals the given node; every worker adds one
            // out-count, so this is the number of packets sent there.
            return workerReports.size() == 0 ? 0 : workerReports.stream()
                .filter(workerReport -> workerReport.node.equals(concreteNode))
                .mapToInt(workerReport -> workerReport.getDataOutCount()).sum();
        }

        public long getPacketBytesFor(DiscoveryNode concreteNode) {
            return workerReports.size() == 0 ? 0 : workerReports.stream()
                .filter(workerReport -> workerReport.node.equals(concreteNode))
                .mapToLong(workerReport -> workerReport.getDataOutSize()).sum();
        }

        public Set<DiscoveryNode> getNodes() {
            // The distinct nodes targeted by the worker reports.
            return workerReports.size() == 0 ? Collections.emptySet() : workerReports.stream().map(workerReport -> workerReport.node).collect(Collectors.toSet());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workerReports);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject("summary");
            {
                builder.field("upload_count", getDataOutCount());
                ReportFormatter.writeSize(builder, "upload_size", getDataOutSize());
                // Throughput uses the in-size, which equals the out-size here because each worker
                // adds packet.length to both.
                builder.field("throughput", ReportFormatter.formatThroughput(getDataInSize(), getTookInMillis()));
            }
            builder.endObject();
            super.toXContent(builder, params);
            return builder;
        }
    }

    public static class UploadWorkerReport extends TaskMetrics {

        private DiscoveryNode node;
        private Exception failure;

        public UploadWorkerReport() {
            super();
        }

        public UploadWorkerReport(StreamInput in) throws IOException {
            super(in);
            // Read order mirrors writeTo: parent metrics first, then node, then failure.
            node = new DiscoveryNode(in);
            failure = in.readException();
        }

        public void setNode(DiscoveryNode targetNode) {
            this.node = targetNode;
        }

        public void setFailure(Exception e) {
            this.failure = e;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            node.writeTo(out);
            out.writeException(failure);
        }
    }
}
