/*
 * Benchmarks direct uploads. One random packet of packetSize bytes is sent packetCount times
 * through UploadPacketAction, with requests spread round-robin over the target nodes on a fixed
 * pool of threadCount threads. The setters, including setClient, must run before the runner's
 * onComplete, where all the work happens. Each UploadWorker fills its own UploadWorkerReport,
 * which is registered with the task's UploadReport, and that report sums the worker reports and
 * groups them per node for the summary.
 */
package io.siren.federate.core.benchmark;

import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketAction;
import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketRequest;
import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketResponse;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimedOutTaskReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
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

public class UploadTask extends AbstractTask<TaskContext>{
    private DiscoveryNode[] targetNodes;
    private int packetSize;
    /**
     * Number of upload requests sent, independent of threadCount.
     */
    private int packetCount;
    private int threadCount;
    private Client client;

    public UploadTask(final String requestId) {
        super(requestId);
    }

    public void setTargetNodes(final DiscoveryNode[] targetNodes) {
        this.targetNodes = targetNodes;
    }

    public void setPacketSize(final int packetSize) {
        this.packetSize = packetSize;
    }

    public void setPacketCount(final int packetCount) {
        this.packetCount = packetCount;
    }

    public void setThreadCount(final int nThreads) {
        this.threadCount = nThreads;
    }

    public void setClient(final Client client) {
        this.client = client;
    }

    @Override
    protected ParallelTaskRunnable createParallelRunnable() {
        return new ParallelTaskRunnable(getTimedOutReport(), getExecutionContext()) {

            @Override
            protected void runTask() {
            }

            @Override
            protected void onComplete() {
                // All workers share this one array and only read it.
                byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);

                // threadCount must be at least 1, because newFixedThreadPool throws
                // IllegalArgumentException for smaller sizes.
                final ExecutorService executor = Executors.newFixedThreadPool(threadCount);
                try {
                    for (int i = 0; i < packetCount; i++) {
                        // Nodes are picked round-robin: with 3 nodes and 7 packets the indices run
                        // 0,1,2,0,1,2,0, so the first node gets 3 uploads; an empty targetNodes
                        // array makes i % 0 throw ArithmeticException.
                        executor.submit(
                                new UploadWorker(packet,
                                        client,
                                        targetNodes[i % targetNodes.length],
                                        ((UploadReport) report).createWorkerReport())
                        );
                    }
                    executor.shutdown();
                    // A single 60-second limit covers all uploads together, and exceeding it fails
                    // the task.
                    final boolean finished = executor.awaitTermination(60, TimeUnit.SECONDS);
                    if (!finished) {
                        throw new ElasticsearchException("The upload task timed out");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping, so callers further up can still
                    // see it.
                    Thread.currentThread().interrupt();
                    throw new ElasticsearchException(e);
                } finally {
                    // Interrupts any worker still running after a timeout or an interrupt; after
                    // normal termination there is nothing left to stop.
                    executor.shutdownNow();
                }
            }
        };
    }

    @Override
    protected TaskListener createTaskWrapper(final TaskReport taskReport) {
        return new TaskListener(taskReport) { };
    }

    @Override
    protected TimedOutTaskReport createTimedOutReport() {
        return new UploadReport();
    }

    @Override
    protected TaskReport createReport() {
        return createTimedOutReport();
    }

    @Override
    protected TaskRunner createTaskRunner() {
        return createParallelRunnable();
    }

    /**
     * Sends one upload request to one node; failures are recorded on its report and never thrown,
     * so the pool keeps running the remaining uploads.
     */
    private static class UploadWorker implements Runnable {
        private final byte[] packet;
        private final Client client;
        private final DiscoveryNode node;
        private final UploadWorkerReport taskWorkerReport;

        UploadWorker(final byte[] packet,
                final Client client,
                final DiscoveryNode concreteNode,
                final UploadWorkerReport taskWorkerReport) {
            this.packet = packet;
            this.client = client;
            this.node = concreteNode;
            this.taskWorkerReport = taskWorkerReport;
            this.taskWorkerReport.setNode(concreteNode);
        }

        @Override
        public void run() {
            final UploadPacketRequest request = new UploadPacketRequest(node);
            request.setPacket(packet);

            taskWorkerReport.setNode(node);
            // Counts are added before the request is sent, so failed uploads are still included in
            // the totals.
            taskWorkerReport.addDataInCount(1);
            taskWorkerReport.addDataInSize(packet.length);
            taskWorkerReport.addDataOutCount(1);
            taskWorkerReport.addDataOutSize(packet.length);
            taskWorkerReport.markStart();
            try {
                ActionFuture<UploadPacketResponse> futureResponse =
                        client.execute(UploadPacketAction.INSTANCE, request);
                // Waits up to 60 seconds for this one response; a timeout ends in the catch below
                // like any other failure.
                UploadPacketResponse response = futureResponse.actionGet(60, TimeUnit.SECONDS);
                if (response.hasFailures()) {
                    // Only the first failure is kept.
                    taskWorkerReport.setException(response.failures().get(0));
                }
            } catch (Exception e) {
                taskWorkerReport.setException(e);
            } finally {
                taskWorkerReport.markStop();
            }
        }
    }

    public static class UploadReport extends TimedOutTaskReport {
        /**
         * One report per submitted worker, added on the submitting thread; each add and get is
         * synchronized.
         */
        protected final List<UploadWorkerReport> workerReports = Collections.synchronizedList(new ArrayList<>());

        public UploadReport() {
        }

        public UploadReport(final StreamInput in) throws IOException {
            super(in);
            workerReports.addAll(in.readCollectionAsList(UploadWorkerReport::new));
        }

        public UploadWorkerReport createWorkerReport() {
            UploadWorkerReport taskWorkerReport = new UploadWorkerReport();
            this.workerReports.add(taskWorkerReport);
            return taskWorkerReport;
        }

        @Override
        public int getNumNodes() {
            // Each worker adds a data-in count of 1, so this sum equals the number of uploads
            // performed.
            return workerReports.size() == 0 ? 0 :
                    workerReports.stream()
                            .mapToInt(workerReport -> workerReport.getDataInCount())
                            .sum();
        }

        @Override
        public long getTotalBytes() {
            // Total bytes sent, e.g. 7 uploads of 1024 bytes give 7168.
            return workerReports.size() == 0 ? 0 :
                    workerReports.stream()
                            .mapToLong(workerReport -> workerReport.getDataInSize())
                            .sum();
        }

        @Override
        public int getShardCount() {
            return workerReports.size() == 0 ? 0 :
                    workerReports.stream()
                            .mapToInt(workerReport -> workerReport.getDataOutCount())
                            .sum();
        }

        @Override
        public long getTotalTimeMillis() {
            return workerReports.size() == 0 ? 0 :
                    workerReports.stream()
                            .mapToLong(workerReport -> workerReport.getDataOutSize())
                            .sum();
        }

        /**
         * Matches reports by DiscoveryNode equality; with 3 nodes and 7 packets the first node
         * yields 3 here, and sumNodeUploadSize gives 3 × packetSize for it.
         */
        public int countNodeUploads(final DiscoveryNode concreteNode) {
            return workerReports.size() == 0 ? 0 :
                    workerReports.stream()
                            .filter(workerReport -> workerReport.node.equals(concreteNode))
                            .mapToInt(workerReport -> workerReport.getDataOutCount())
                            .sum();
        }

        public long sumNodeUploadSize(final DiscoveryNode concreteNode) {
            return workerReports.size() == 0 ? 0 :
                    workerReports.stream()
                            .filter(workerReport -> workerReport.node.equals(concreteNode))
                            .mapToLong(workerReport -> workerReport.getDataOutSize())
                            .sum();
        }

        /**
         * The distinct target nodes that were assigned at least one request.
         */
        public Set<DiscoveryNode> collectNodes() {
            return workerReports.size() == 0 ? Collections.emptySet() :
                    workerReports.stream()
                            .map(workerReport -> workerReport.node)
                            .collect(Collectors.toSet());
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workerReports);
        }

        @Override
        public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
                throws IOException {
            // Throughput is formatted from getTotalBytes and the took time, and the summary comes
            // before the base report fields.
            builder.startObject("summary");
            builder.field("upload_count", getShardCount());
            ReportFormatter.writeSize(builder, "upload_size", getTotalTimeMillis());
            builder.field("throughput", ReportFormatter.formatThroughput(getTotalBytes(), getTookInMillis()));
            builder.endObject();
            super.toXContent(builder, params);

            return builder;
        }
    }

    public static class UploadWorkerReport extends TaskMetrics {
        private DiscoveryNode node;
        private Exception exception;

        public UploadWorkerReport() {
        }

        /**
         * Reads the node and then the exception after the base metrics, matching writeTo.
         */
        public UploadWorkerReport(StreamInput in) throws IOException {
            super(in);
            node = new DiscoveryNode(in);
            exception = in.readException();
        }

        public void setNode(DiscoveryNode targetNode) {
            this.node = targetNode;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Written without a null check, so the node must be set before serialization; the
            // UploadWorker constructor always sets it.
            node.writeTo(out);
            out.writeException(exception);
        }
    }
}
