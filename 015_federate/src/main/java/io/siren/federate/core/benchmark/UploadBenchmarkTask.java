/*
 * Benchmarks uploads by turning one random packet into a single record batch of unsigned 64-bit
 * values, wrapped in a row set. packetCount workers each retain that row set and offer it as an
 * upload packet to a pooled transfer queue, picking target nodes round-robin. initialize starts
 * the queue with threadCount threads and must follow the setters; close stops it. Each worker
 * records its node, metrics and any failure in its own report, and UploadReport sums these for the
 * whole task and per node.
 */
package io.siren.federate.core.benchmark;

import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.async.AsyncTasks;
import io.siren.federate.core.io.container.RecordBatch;
import io.siren.federate.core.io.container.RowSet;
import io.siren.federate.core.io.container.Schema;
import io.siren.federate.core.io.container.UploadPacket;
import io.siren.federate.core.io.container.VectorRowSet;
import io.siren.federate.core.io.container.writer.UnsignedLongWriter;
import io.siren.federate.core.io.message.TransferRequest;
import io.siren.federate.core.io.transfer.queue.PooledTransferQueue;
import io.siren.federate.core.io.transfer.queue.TransferQueue;
import io.siren.federate.core.io.vector.UnsignedLongVector;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.ValueConsumer;
import io.siren.federate.core.task.pipeline.operator.ReportOperator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class UploadBenchmarkTask extends AbstractTask<TaskContext> {
    private TransferInfo executionContext;
    /**
     * Started in initialize and stopped in close; it is null until initialize runs, which close
     * checks.
     */
    private TransferQueue queue;
    private DiscoveryNode[] targetNodes;
    /**
     * Job allocator into which each worker retains the shared row set.
     */
    private BufferAllocator allocator;
    /**
     * Size of the random packet; only whole 8-byte groups become values.
     */
    private int packetSize;
    /**
     * Number of upload workers; worker i sends to targetNodes[i % targetNodes.length].
     */
    private int packetCount;
    private int threadCount;
    private PhysicalField[] schema;

    public UploadBenchmarkTask (String jobId) {
        super(jobId);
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

    public void setThreadCount(int nThreads) {
        this.threadCount = nThreads;
    }

    public void setSchema(PhysicalField[] schema) {
        this.schema = schema;
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
        // getTargetIds()[0] needs at least one target id.
        executionContext = new TransferInfo(getJobId(), taskContext.clusterService.getNodeName(), getTargetIds()[0], getTimeout());
        queue = new PooledTransferQueue(getTransportService(), getSettings(), getThreadPool());
        // The queue's threads start here, before any worker can offer to it.
        queue.start(threadCount);
        allocator = taskContext.bufferAllocatorService.getJobBuffers(getJobId()).getAllocator();
    }

    @Override
    public void close() {
        try {
            if (queue != null) {
                queue.stop();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected ParallelTaskRunnable createRunnable() {
        return new ParallelTaskRunnable(getTaskReport(), getExecutor()) {
            // Wraps the one record batch that every worker uploads; closed in cleanup.
            private RowSet rowSet;

            @Override
            protected void prepare() {
                // A single packet of random bytes is shared by all upload workers
                byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                // Only the row set is kept, so cleanup closes only the row set.
                rowSet = new VectorRowSet(createRecordBatch(packet).transfer());
            }

            private RecordBatch createRecordBatch(byte[] packet) {
                Schema schema = new Schema(() -> Arrays.stream(UploadBenchmarkTask.this.schema)
                    .map(field -> field.toField((byte) 1)).iterator());
                // Sized to exactly packet.length / 8 values: a 4096-byte packet gives 512 values,
                // and up to 7 trailing bytes are ignored.
                RecordBatch vectorContainer = new RecordBatch(UploadBenchmarkTask.this.getJobBuffers().getAllocator(), schema, packet.length / 8);
                try {
                    // Vector 0 must be an UnsignedLongVector, so the first schema field has to map
                    // to that type; no other vector is written.
                    UnsignedLongVector vector = (UnsignedLongVector) vectorContainer.getVector(0);
                    UnsignedLongWriter writer = new UnsignedLongWriter(vector);
                    UInt8Holder holder = new UInt8Holder();
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet));
                    for (int i = 0; i < (packet.length / 8); i++) {
                        holder.value = inputStream.readLong();
                        writer.write(holder);
                    }
                    writer.finish();
                    vectorContainer.seal();
                    return vectorContainer;
                } catch (Throwable t) {
                    vectorContainer.close();
                    throw new ElasticsearchException("Failed to create the vector container", t);
                }
            }

            @Override
            protected void execute() {
                try {
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        // Round-robin target: with 5 packets and 2 nodes the workers go to nodes
                        // 0, 1, 0, 1, 0. An empty targetNodes array causes a division by zero
                        // here, which is wrapped below.
                        UploadWorker worker = new UploadWorker(rowSet, targetNodes[i % targetNodes.length], executionContext,
                                queue, allocator, ((UploadReport)report).markStart());
                        completableFutures[i] = AsyncTasks.runAsync(UploadBenchmarkTask.this, worker, UploadBenchmarkTask.this.getExecutor());
                    }
                    // Waits for every worker. Workers record their own failures instead of
                    // throwing them, so those failures show only in the worker reports.
                    CompletableFuture.allOf(completableFutures).join();
                } catch (Throwable t) {
                    // join wraps failures, so the cause is unwrapped. A JobTaskException passes
                    // through unchanged, and anything else is wrapped with this task's ids.
                    Throwable cause = ErrorClassifier.unwrap(t);
                    if (cause instanceof JobTaskException) {
                        throw (JobTaskException) cause;
                    }
                    throw new JobTaskException(UploadBenchmarkTask.this.getJobId(), UploadBenchmarkTask.this.getTaskId(), "Failed to execute the task.", cause);
                }
            }

            @Override
            protected void cleanup() {
                try {
                    // Releases the shared row set, and the finally runs the parent cleanup even if
                    // that close fails.
                    IOUtils.closeWhileHandlingException(rowSet);
                } finally {
                    super.cleanup();
                }
            }
        };
    }

    @Override
    protected TaskListener createTaskWrapper(TaskReport taskReport) {
        return new TaskListener(taskReport) {};
    }

    @Override
    protected TimedOutTaskReport createTimedOutReport() {
        return new UploadReport();
    }

    @Override
    protected TaskReport createReport() {
        // The normal and the timed-out report are both an UploadReport, which the cast in execute
        // depends on.
        return createTimedOutReport();
    }

    @Override
    protected TaskRunner createTaskRunner() {
        return createRunnable();
    }

    /**
     * Sends one upload packet of the shared row set to a single node through the queue, measured
     * by its own report.
     */
    private static class UploadWorker implements Runnable {
        private final RowSet rowSet;

        private final BufferAllocator bufferAllocator;

        private final TransferInfo executionContext;

        private final TransferQueue queue;

        private final DiscoveryNode node;

        private final UploadWorkerReport workerReport;

        UploadWorker(RowSet rowSet, DiscoveryNode node, TransferInfo executionContext, TransferQueue queue,
                     BufferAllocator bufferAllocator, UploadWorkerReport workerReport) {
            this.rowSet = rowSet;
            this.executionContext = executionContext;
            this.queue = queue;
            this.bufferAllocator = bufferAllocator;
            this.node = node;
            this.workerReport = workerReport;
        }

        @Override
        public void run() {
            // Set before anything can fail, so the report has a node for the per-node sums and for
            // writeTo, which writes it unconditionally.
            workerReport.setNode(node);
            try {
                ReportOperator operator = new ReportOperator(workerReport);
                // Everything the report operator passes on is offered to the transfer queue.
                operator.setConsumer((ValueConsumer<TransferRequest>) queue::offer);
                workerReport.markStart();
                // Each worker retains its own reference to the row set in the job allocator. The
                // packet carries an empty list and the single target node id.
                operator.process(new UploadPacket(rowSet.retain(bufferAllocator), Collections.emptyList(),
                    new String[]{node.getId()}, executionContext));
            } catch (Exception e) {
                // Failures are recorded, not rethrown, so this worker's future completes normally.
                workerReport.setError(e);
            } finally {
                // The stop time is set on both success and failure.
                workerReport.markStop();
            }
        }
    }

    /**
     * Sums the per-worker reports. The list is synchronized because execute adds to it while
     * earlier workers are already running.
     */
    public static class UploadReport extends TimedOutTaskReport {
        protected final List<UploadWorkerReport> workerReports;

        public UploadReport() {
            workerReports = Collections.synchronizedList(new ArrayList<>());
        }

        /**
         * Reads the parent's fields first, then the worker reports, in the same order writeTo
         * writes them.
         */
        public UploadReport(StreamInput in) throws IOException {
            super(in);
            workerReports = Collections.synchronizedList(new ArrayList<>());
            workerReports.addAll(in.readCollectionAsList(UploadWorkerReport::new));
        }

        public UploadWorkerReport markStart() {
            UploadWorkerReport workerReport = new UploadWorkerReport();
            workerReports.add(workerReport);
            return workerReport;
        }

        @Override
        public int getNumNodes() {
            return -1;
        }

        @Override
        public long getTotalBytes() {
            return -1;
        }

        @Override
        public int getShardCount() {
            // Sum of the workers' data-out counts, written as upload_count; 0 when there are no
            // workers.
            return workerReports.isEmpty()?0:workerReports.stream().mapToInt(TaskMetrics::getDataOutCount).sum();
        }

        @Override
        public long getTotalTimeMillis() {
            // Returns the workers' summed data-out size, which toXContent writes as upload_size
            // and uses for throughput.
            return workerReports.isEmpty()?0:workerReports.stream().mapToLong(TaskMetrics::getDataOutSize).sum();
        }

        /**
         * Sums data-out counts of the workers whose node equals the given one; with 5 packets on 2
         * nodes, node 0 covers three workers.
         */
        public int getCountForNode(DiscoveryNode node) {
            return workerReports.isEmpty()?0:workerReports.stream()
                .filter(workerReport -> workerReport.node.equals(node)).mapToInt(TaskMetrics::getDataOutCount).sum();
        }

        public long getSizeForNode(DiscoveryNode node) {
            return workerReports.isEmpty()?0:workerReports.stream()
                .filter(workerReport -> workerReport.node.equals(node)).mapToLong(TaskMetrics::getDataOutSize).sum();
        }

        /**
         * Distinct target nodes across all workers.
         */
        public Set<DiscoveryNode> getNodes() {
            return workerReports.isEmpty()?Collections.emptySet():workerReports.stream()
                .map(workerReport -> workerReport.node).collect(Collectors.toSet());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workerReports);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // The summary object comes before the parent's fields, and throughput is computed from
            // the summed size and the took time.
            builder.startObject("summary");
            builder.field("upload_count", getShardCount());
            ReportFormatter.writeSize(builder, "upload_size", getTotalTimeMillis());
            builder.field("throughput", ReportFormatter.formatThroughput(getTotalTimeMillis(), getTookInMillis()));
            builder.endObject();
            super.toXContent(builder, params);
            return builder;
        }
    }

    /**
     * Metrics for one worker, plus its target node and its failure if any.
     */
    public static class UploadWorkerReport extends TaskMetrics {
        private DiscoveryNode node;
        private Exception error;

        public UploadWorkerReport() {

        }

        /**
         * Fields are read in the order writeTo writes them: metrics, node, then the error.
         */
        public UploadWorkerReport(StreamInput in) throws IOException {
            super(in);
            node = new DiscoveryNode(in);
            error = in.readException();
        }

        public void setNode(DiscoveryNode node) {
            this.node = node;
        }

        public void setError(Exception e) {
            this.error = e;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // node is written without a null check, so run must have set it first.
            node.writeTo(out);
            out.writeException(error);
        }
    }
}
