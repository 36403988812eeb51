/*
 * Benchmarks round-robin uploads of one fixed row set to a set of target nodes. open builds the
 * task context, a ChannelExchangeQueue capped at threadCount concurrent uploads and the job
 * allocator. prepare turns packetSize random bytes into a single container of long values wrapped
 * in a DirectRowSet. run starts packetCount RoundRobinWorkers; worker i targets node i modulo the
 * node count, splits the shared row set and sends it through a data-out report operator into the
 * queue. The per-worker reports add up to task totals and can also be filtered per node.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.concurrent.TaskExecutors;
import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.io.rowset.DirectRowSet;
import io.siren.federate.core.io.rowset.RowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.tuple.upload.ChannelExchangeQueue;
import io.siren.federate.core.io.tuple.upload.Uploader;
import io.siren.federate.core.io.vector.LongVector;
import io.siren.federate.core.io.writer.UnsafeUInt8Writer;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TaskServices;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.exec.operator.ReportDataOutOperator;
import io.siren.federate.core.util.ExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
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

/**
 * All setters must be called before open, which reads threadCount, and before run, which reads the
 * other settings.
 */
public class RoundRobinBenchmarkTask extends CancellableTask2<TaskServices> {

    /**
     * Built in open and shared by every worker's RowSetOutput.
     */
    private TaskContext taskExecutionContext;
    /**
     * One upload queue shared by all workers; it is closed in close.
     */
    private Uploader queue;

    private DiscoveryNode[] targetNodes;
    /**
     * The job's allocator, used for each worker's split of the row set; the source container
     * itself uses the service allocator.
     */
    private BufferAllocator bufferAllocator;
    /**
     * Bytes of random data; only whole 8-byte groups become rows.
     */
    private int packetSize;
    /**
     * Number of workers started, each sending the whole row set once.
     */
    private int packetCount;
    /**
     * Used only as the queue's limit on concurrent uploads.
     */
    private int threadCount;
    /**
     * The first field must map to a LongVector, since createVectorContainer casts vector 0 to one.
     */
    private ProjectField[] schema;

    public RoundRobinBenchmarkTask(String jobId) {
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

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setSchema(ProjectField[] schema) {
        this.schema = schema;
    }

    @Override
    public void open(TaskServices taskContext) {
        super.open(taskContext);
        // The data output must be set, otherwise TaskContext throws a NullPointerException.
        taskExecutionContext =
            new TaskContext(
                getJobId(),
                taskContext.clusterService.getNodeName(),
                getDataOutput(),
                getCancellationToken()
            );
        queue = new ChannelExchangeQueue(getResultBuilder(), getDataUploadService(), getThreadPool());
        // Set right after creation, before any worker can upload through the queue.
        queue.setMaxConcurrentUploads(threadCount);
        bufferAllocator = taskContext.bufferAllocatorService.getJobManager(getJobId()).getAllocator();
    }

    @Override
    public void close() {
        try {
            // Null when open never ran, so only an existing queue is closed; super.close still
            // runs in finally.
            if (queue != null) {
                queue.close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected ExecutionWorker createWorker() {
        return new ExecutionWorker(getTaskReport(), getExecutor()) {
            // Built once in prepare and read by every worker; released in onFinished.
            private RowSet rowSet;

            @Override
            protected void prepare() {
                byte[] bytes = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(bytes);
                rowSet = new DirectRowSet(
                    createVectorContainer(bytes).snapshot()
                );
            }

            private VectorContainer createVectorContainer(byte[] bytes) {
                Schema rowSchema = new Schema(() -> Arrays.stream(schema)
                    .map(field -> field.toArrowField((byte) 1))
                    .iterator());
                // The whole packet goes into one container with one row per long, e.g. a
                // packetSize of 20 gives 2 rows and leaves the last 4 bytes unread.
                VectorContainer vectorContainer = new VectorContainer(getBufferAllocatorService().getAllocator(), rowSchema, bytes.length / Long.BYTES);
                try {
                    LongVector vector = (LongVector) vectorContainer.getVector(0);
                    UnsafeUInt8Writer writer = new UnsafeUInt8Writer(vector);
                    UInt8Holder holder = new UInt8Holder();
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    // Reads each long in sequence from the random bytes and appends it as a row.
                    for (int i = 0; i < bytes.length / Long.BYTES; i++) {
                        holder.value = inputStream.readLong();
                        writer.writeUInt8(holder);
                    }
                    writer.finish();
                    // Must follow writer.finish so the row count covers the written values.
                    vectorContainer.updateRowCount();
                    return vectorContainer;
                } catch (Throwable t) {
                    vectorContainer.close();
                    throw new ElasticsearchException("Failed to create the vector container", t);
                }
            }

            @Override
            protected void run() {
                try {
                    RoundRobinWorker worker;
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    // For example, 5 packets over 2 nodes target nodes 0, 1, 0, 1, 0, so the first
                    // node receives 3 uploads and the second 2.
                    for (int i = 0; i < packetCount; i++) {
                        // each packet goes to the next target node in turn
                        worker = new RoundRobinWorker(
                            rowSet,
                            targetNodes[i % targetNodes.length],
                            taskExecutionContext,
                            queue,
                            bufferAllocator,
                            ((RoundRobinReport) report).addWorkerReport()
                        );
                        // Each worker runs asynchronously on the task's executor, tied to this
                        // task.
                        completableFutures[i] = TaskExecutors.runAsync(
                            RoundRobinBenchmarkTask.this,
                            worker,
                            getExecutor()
                        );
                    }
                    // Waits for every worker. Workers record their own exceptions instead of
                    // throwing them, so upload failures appear in the worker reports rather than
                    // here.
                    CompletableFuture.allOf(completableFutures).join();
                } catch (Throwable t) {
                    // A TaskException passes through unchanged; any other cause is wrapped with
                    // this job's id and type.
                    Throwable t1 = ExceptionUtil.unwrapCompletion(t);
                    if (t1 instanceof TaskException) {
                        throw (TaskException) t1;
                    }
                    throw new TaskException(
                        getJobId(),
                        getType(),
                        "Failed to execute the task.",
                        t1
                    );
                }
            }

            @Override
            protected void onFinished() {
                try {
                    // Releases the row set after run, whether or not run succeeded.
                    IOUtils.closeWhileHandlingException(rowSet);
                } finally {
                    super.onFinished();
                }
            }

        };
    }

    @Override
    protected ResultBuilder newResultBuilder(TaskReport taskReport) {
        return new ResultBuilder(taskReport) {};
    }

    @Override
    protected TimeoutTaskReport createReport() {
        return new RoundRobinReport();
    }

    @Override
    protected TaskRunner createExecutor() {
        return createWorker();
    }

    /**
     * Sends one split of the shared row set to one target node and records timing, output and
     * failure in its own report.
     */
    private static class RoundRobinWorker implements Runnable {

        private final RowSet rowSet;
        private final DiscoveryNode concreteNode;
        private final TaskContext taskExecutionContext;
        private final Uploader queue;
        private final BufferAllocator bufferAllocator;
        private final RoundRobinWorkerReport taskWorkerReport;

        RoundRobinWorker(RowSet rowSet,
                         DiscoveryNode concreteNode,
                         TaskContext taskExecutionContext,
                         Uploader queue,
                         BufferAllocator bufferAllocator,
                         RoundRobinWorkerReport taskWorkerReport) {
            this.rowSet = rowSet;
            this.concreteNode = concreteNode;
            this.taskExecutionContext = taskExecutionContext;
            this.queue = queue;
            this.bufferAllocator = bufferAllocator;
            this.taskWorkerReport = taskWorkerReport;
            // Set at construction so the report has a node before run starts, since the per-node
            // lookups and writeTo read it.
            taskWorkerReport.setNode(concreteNode);
        }

        @Override
        public void run() {
            this.taskWorkerReport.setNode(concreteNode);
            try {
                ReportDataOutOperator reportOperator = new ReportDataOutOperator(taskWorkerReport);
                // Whatever the report operator emits is passed to the shared queue as an
                // ExecutionOutput.
                reportOperator.connect(output -> queue.upload((ExecutionOutput) output));
                this.taskWorkerReport.markStart();
                // Each worker sends its own split, made with the job allocator, addressed only to
                // its single target node id.
                reportOperator.consume(new RowSetOutput(rowSet.splitNew(bufferAllocator),
                    Collections.emptyList(),
                    new String[]{concreteNode.getId()},
                    taskExecutionContext));
            } catch (Exception e) {
                // The exception is recorded, not rethrown, so this worker's future still completes
                // normally.
                this.taskWorkerReport.setException(e);
            } finally {
                // Stops the clock on both the success and the failure path.
                this.taskWorkerReport.markStop();
            }
        }

    }

    /**
     * Collects one report per worker; the node field on each report lets totals be split by target
     * node.
     */
    public static class RoundRobinReport extends TimeoutTaskReport {

        /**
         * Copy-on-write because reports are added by run while earlier workers are already running
         * and their totals may be read.
         */
        protected final List<RoundRobinWorkerReport> workerReports;

        public RoundRobinReport() {
            this.workerReports = new CopyOnWriteArrayList<>();
        }

        /**
         * Reads the base fields and then the worker list, mirroring writeTo.
         */
        public RoundRobinReport(final StreamInput in) throws IOException {
            super(in);
            this.workerReports = new CopyOnWriteArrayList<>();
            this.workerReports.addAll(in.readCollectionAsList(RoundRobinWorkerReport::new));
        }

        public RoundRobinWorkerReport addWorkerReport() {
            RoundRobinWorkerReport taskWorkerReport = new RoundRobinWorkerReport();
            workerReports.add(taskWorkerReport);
            return taskWorkerReport;
        }

        @Override
        public int getDataInCount() {
            // No input is read by this benchmark, so both input metrics report -1.
            return -1;
        }

        @Override
        public long getDataInSize() {
            return -1;
        }

        @Override
        public int getDataOutCount() {
            return workerReports.isEmpty() ? 0 : workerReports.stream()
                .mapToInt(TaskMetrics::getDataOutCount)
                .sum();
        }

        @Override
        public long getDataOutSize() {
            return workerReports.isEmpty() ? 0L : workerReports.stream()
                .mapToLong(TaskMetrics::getDataOutSize)
                .sum();
        }

        /**
         * Sums the data-out counts of the workers aimed at the given node; in the 5-over-2 example
         * the first node totals the counts of 3 workers.
         */
        public int getUploadCountFor(DiscoveryNode concreteNode) {
            return workerReports.isEmpty() ? 0 : workerReports.stream()
                .filter(workerReport -> {
                    return workerReport.node.equals(concreteNode);
                })
                .mapToInt(TaskMetrics::getDataOutCount)
                .sum();
        }

        /**
         * Same filter as getUploadCountFor, summing output sizes instead of counts.
         */
        public long getUploadSizeFor(DiscoveryNode concreteNode) {
            return workerReports.isEmpty() ? 0L : workerReports.stream()
                .filter(workerReport -> {
                    return workerReport.node.equals(concreteNode);
                })
                .mapToLong(TaskMetrics::getDataOutSize)
                .sum();
        }

        /**
         * The distinct target nodes; when packetCount is below the node count, only the first
         * packetCount nodes appear.
         */
        public Set<DiscoveryNode> getNodes() {
            return workerReports.isEmpty() ? Collections.emptySet() : workerReports.stream()
                .map(workerReport -> workerReport.node)
                .collect(Collectors.toSet());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workerReports);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // The summary object comes first, then the base report fields; throughput divides the
            // summed output size by the task's elapsed time.
            builder.startObject("summary");
            builder.field("upload_count", getDataOutCount());
            ReportFormatter.writeSize(builder, "upload_size", getDataOutSize());
            builder.field("throughput", ReportFormatter.formatThroughput(getDataOutSize(), getTookInMillis()));
            builder.endObject();
            super.toXContent(builder, params);
            return builder;
        }

    }

    /**
     * Metrics for one worker plus its target node and any exception; node must be set before
     * writeTo, which writes it unconditionally.
     */
    public static class RoundRobinWorkerReport extends TaskMetrics {

        private DiscoveryNode node;
        private Exception exception;

        public RoundRobinWorkerReport() {
        }

        /**
         * Reads the node and then the exception, in the order writeTo writes them.
         */
        public RoundRobinWorkerReport(StreamInput in) throws IOException {
            super(in);
            this.node = new DiscoveryNode(in);
            this.exception = in.readException();
        }

        public void setNode(DiscoveryNode targetNode) {
            this.node = targetNode;
        }

        public void setException(Exception e) {
            this.exception = e;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            node.writeTo(out);
            out.writeException(exception);
        }

    }

}
