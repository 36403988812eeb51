/*
 * Runs a vector exchange load test. Random bytes are cut into batches of long values, and
 * packetCount parallel workers each copy every batch, hash-partition it across the target nodes
 * and push the result through a report step into a shared HashPartitionSink. Partitioning happens
 * inside the workers, so every worker repeats it for every batch. The setters must run before
 * prepare, which builds the execution context and the sink. generateInput then builds the batches,
 * and runWorkers starts the workers and opens the sink after they all end. closeResources and
 * release free the batches and the sink, and VectorExchangeReport sums the per-worker
 * VectorWorkerReports.
 */
package io.siren.federate.core.exchange;

import io.siren.federate.core.util.ExceptionUtils;
import io.siren.federate.core.util.concurrent.ExecutorUtils;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.Report;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.ReportListener;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskExecution;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.pipeline.Batch;
import io.siren.federate.core.task.pipeline.PipelineSettings;
import io.siren.federate.core.tap.operator.HashPartitionOperator;
import io.siren.federate.core.tap.operator.PartitionOperator;
import io.siren.federate.core.tap.operator.ReportOperator;
import io.siren.federate.core.task.pipeline.sink.HashPartitionSink;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.VectorWriter;
import io.siren.federate.core.io.vector.RequiredLongVector;
import io.siren.federate.core.planner.schema.SchemaField;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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

public class VectorExchangeTask extends AbstractTask<TaskContext> {
    /**
     * Built in prepare and passed to each worker for its exchange operators.
     */
    TaskExecutionContext executionContext;
    DiscoveryNode[] targetNodes;
    /**
     * Payload size in bytes, giving packetSize / 8 long values; a tail shorter than 8 bytes is not
     * read.
     */
    int packetSize;
    /**
     * Number of workers; each processes every batch, so the volume pushed is this count times the
     * payload.
     */
    int packetCount;
    private int threadCount;
    /**
     * Each batch is hash-split into this value times the target node count, e.g. 2 per node over 5
     * nodes gives 10 partitions.
     */
    int partitionsPerNode;
    /**
     * Only the first field is written and hashed, and its vector must be a RequiredLongVector.
     */
    SchemaField[] schema;
    /**
     * Shared by all workers: created in prepare, opened after every worker has ended, and closed
     * in release.
     */
    HashPartitionSink sink;

    public VectorExchangeTask(String jobId) {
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

    public void setPartitionsPerNode(int partitionsPerNode) {
        this.partitionsPerNode = partitionsPerNode;
    }

    public void setSchema(SchemaField[] schema) {
        this.schema = schema;
    }

    @Override
    public void prepare(TaskContext taskContext) {
        super.prepare(taskContext);
        // Requires targetNodes, threadCount and packetSize to be set first, and getNodes to return
        // at least one node, whose first entry is used for the execution context.
        executionContext = new TaskExecutionContext(getJobId(), taskContext.node.getNodeName(), getNodes()[0], getExecutionService());
        sink = new HashPartitionSink(getRootAllocator(), getUploader(), getThreadPool(), threadCount, packetSize, targetNodes.length);
    }

    @Override
    public void release() {
        try {
            // Closing the sink comes first; super.release runs even if that close throws.
            sink.close();
        } finally {
            super.release();
        }
    }

    @Override
    protected Executor createExecutor() {
        return new Executor(getTaskReport(), getWorkerExecutor()) {
            // Shared by all workers, which copy each entry with their own allocator; closed in
            // closeResources.
            private VectorContainer[] containers;

            @Override
            protected void generateInput() {
                // Random payload, split into batches of long values
                byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                this.containers = createContainers(packet);
            }

            private VectorContainer[] createContainers(byte[] packet) {
                BatchSchema batchSchema = new BatchSchema(() ->
                    Arrays.stream(schema)
                        .map(field -> field.ofType((byte) 1))
                        .iterator()
                );
                long totalNumValues = packet.length / 8;
                // The batch size comes from the cluster metadata settings each time input is
                // generated.
                int batchSize = PipelineSettings.BATCH_SIZE_SETTING.get(getClusterService().state().metadata().settings());
                // Rounds up: 125,000 values with a batch size of 50,000 give 3 containers, and a
                // packet shorter than 8 bytes gives 0 containers, so the workers push nothing.
                VectorContainer[] containers = new VectorContainer[(int) Math.ceil((double) totalNumValues / batchSize)];
                // A single stream is shared across batches, so each batch continues reading where
                // the previous one stopped.
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet));
                for (int i = 0; i < containers.length; i++) {
                    // Every container is sized for a full batch, even when the last one receives
                    // fewer values.
                    VectorContainer vectorContainer = new VectorContainer(getAllocatorProvider().getAllocator(), batchSchema, batchSize);

                    try {
                        RequiredLongVector vector = (RequiredLongVector)vectorContainer.getVector(0);
                        VectorWriter writer = new VectorWriter(vector);
                        UInt8Holder holder = new UInt8Holder();
                        // The last batch only holds the remaining values
                        for (int j = 0; j < Math.min(batchSize, totalNumValues - (long) i * batchSize); j++) {
                            // The long cast in the loop bound keeps i * batchSize from overflowing
                            // int; in the example above, i = 2 leaves 125,000 - 100,000 = 25,000
                            // values.
                            holder.value = inputStream.readLong();
                            writer.write(holder);
                        }
                        writer.flush();
                        vectorContainer.updateRowCount();
                        containers[i] = vectorContainer;
                    } catch (Throwable t) {
                        // On failure the current container and all the ones built before it are
                        // closed, because the array is never returned.
                        vectorContainer.close();
                        IOUtils.closeWhileHandlingException(containers);
                        throw new ElasticsearchException("Failed to create the vector container", t);
                    }
                }

                return containers;
            }

            @Override
            protected void runWorkers() {
                try {
                    // One future per worker; each worker gets its own report but shares the
                    // containers, sink, execution context and target nodes.
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        Runnable worker = new VectorExchangeWorker(
                            containers,
                            sink, getAllocatorProvider().getAllocator(), executionContext,
                            targetNodes, partitionsPerNode, ((VectorExchangeReport)report).createWorkerReport());
                        completableFutures[i] = ExecutorUtils.submit(VectorExchangeTask.this, worker, getWorkerExecutor());
                    }

                    // sink.open runs once every future has ended, whether it succeeded or failed;
                    // join then throws if any worker failed.
                    CompletableFuture.allOf(completableFutures)
                        .whenCompleteAsync((unused, throwable) -> sink.open(), getThreadPool().executor("same"))
                        .join();
                } catch (Throwable t) {
                    // Unwraps the future's wrapping; a TaskException passes through unchanged, and
                    // any other cause is wrapped with the job id and node name.
                    Throwable t1 = ExceptionUtils.getRootCause(t);
                    if (t1 instanceof TaskException) {
                        throw (TaskException) t1;
                    } else {
                        throw new TaskException(getJobId(), getNodeName(), "Failed to execute the task.", t1);
                    }
                }
            }

            @Override
            protected void closeResources() {
                try {
                    // The containers are closed before the base resources, and the finally block
                    // still runs super.closeResources.
                    IOUtils.closeWhileHandlingException(containers);
                } finally {
                    super.closeResources();
                }
            }
        };
    }

    @Override
    protected TaskListener createReporter(Report taskReport) {
        // An anonymous subclass with no overrides, built only to bind the base TaskListener to the
        // report.
        return new TaskListener(taskReport) {};
    }

    @Override
    protected TaskReport createTaskReport() {
        // runWorkers casts the report to VectorExchangeReport, so the type returned here has to
        // stay in step with that cast.
        return new VectorExchangeReport();
    }

    @Override
    protected Report createReport() {
        // Both report factories build a new VectorExchangeReport.
        return createTaskReport();
    }

    @Override
    protected TaskExecution createExecution() {
        return createExecutor();
    }

    /**
     * Builds its own partition pipeline per batch, so partitioning cost is paid in every worker
     * rather than once up front.
     */
    static class VectorExchangeWorker implements Runnable {
        private final VectorContainer[] containers;
        private final HashPartitionSink sink;
        private final BufferAllocator allocator;
        private final TaskExecutionContext taskContext;
        private final DiscoveryNode[] targetNodes;
        private final int partitionsPerNode;
        private final VectorWorkerReport report;

        VectorExchangeWorker(VectorContainer[] containers, HashPartitionSink sink, BufferAllocator allocator,
                             TaskExecutionContext taskExecutionContext, DiscoveryNode[] targetNodes, int numberOfPartitionsPerNode,
                             VectorWorkerReport taskWorkerReport) {
            this.containers = containers;
            this.sink = sink;
            this.allocator = allocator;
            this.taskContext = taskExecutionContext;
            this.targetNodes = targetNodes;
            this.partitionsPerNode = numberOfPartitionsPerNode;
            this.report = taskWorkerReport;
        }

        @Override
        public void run() {
            for (int i = 0; i < containers.length; i++) {
                // The batch is copied with this worker's allocator, and the copy, not the shared
                // container, is pushed; on the success path the copy is not closed here.
                VectorContainer borrowedContainer = VectorContainer.copyWithAllocator(containers[i], allocator);
                try {
                    // The pipeline runs from hash partitioning to the exchange operator, then the
                    // report step, then the sink, and is keyed on the batch's first field.
                    HashPartitionOperator hashPartitioningOperator
                        = new HashPartitionOperator(containers[i].getSchema().getField(0), partitionsPerNode * targetNodes.length);
                    PartitionOperator hashPartitionExchangeOperator = new PartitionOperator(
                        taskContext,
                        containers[i].getSchema().getField(0),
                        partitionsPerNode,
                        Arrays.stream(targetNodes).map(DiscoveryNode::getId).toArray(String[]::new));
                    hashPartitioningOperator.connect(hashPartitionExchangeOperator);
                    ReportOperator reportOperator = new ReportOperator(report);
                    hashPartitionExchangeOperator.connect(reportOperator);
                    reportOperator.connect(sink);
                    // start runs once per batch, while finish runs once after the loop or in the
                    // catch on failure.
                    report.start();
                    hashPartitioningOperator.push(new Batch(borrowedContainer));
                } catch (Exception e) {
                    // On failure the copy is closed, the error recorded and the report finished
                    // before rethrowing, which skips the finish after the loop.
                    IOUtils.closeWhileHandlingException(borrowedContainer);
                    report.setException(e);
                    report.finish();
                    throw e;
                }
            }
            report.finish();
        }
    }

    public static class VectorExchangeReport extends TaskReport {
        /**
         * A synchronized list, so createWorkerReport adds and the size checks each take the list's
         * lock.
         */
        protected final List<VectorWorkerReport> workerReports;

        public VectorExchangeReport() {
            super();
            this.workerReports = Collections.synchronizedList(new ArrayList<>());
        }

        public VectorExchangeReport(StreamInput in) throws IOException {
            super(in);
            this.workerReports = Collections.synchronizedList(new ArrayList<>());
            // Worker reports are read after the base fields, in the same order that writeTo writes
            // them.
            this.workerReports.addAll(in.readList(VectorWorkerReport::new));
        }

        public VectorWorkerReport createWorkerReport() {
            VectorWorkerReport taskWorkerReport = new VectorWorkerReport();
            workerReports.add(taskWorkerReport);

            return taskWorkerReport;
        }

        @Override
        public int getRetries() {
            // Returns -1 for this task rather than a retry count.
            return -1;
        }

        @Override
        public long getEstimatedRows() {
            return -1;
        }

        @Override
        public int getUploadCount() {
            // Total of the per-worker counts; 0 when no worker report exists.
            return workerReports.size() == 0 ? 0
                    : workerReports.stream().mapToInt(workerReport -> workerReport.getCount()).sum();
        }

        @Override
        public long getUploadSize() {
            return workerReports.size() == 0 ? 0
                    : workerReports.stream().mapToLong(workerReport -> workerReport.getSize()).sum();
        }

        public Set<DiscoveryNode> getNodes() {
            // Merges the nodes from all worker reports into one set, so duplicates across workers
            // collapse.
            return workerReports.size() == 0 ? Collections.emptySet()
                : workerReports.stream()
                    .flatMap(workerReport -> workerReport.nodes.stream())
                    .collect(Collectors.toSet());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeList(workerReports);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // The summary object with the upload count, formatted size and throughput is written
            // before the base report fields.
            builder.startObject("summary");

            builder.field("upload_count", getUploadCount());
            ReportFormatter.format(builder, "upload_size", getUploadSize());
            builder.field("throughput", ReportFormatter.throughput(getUploadSize(), getElapsedTime()));

            builder.endObject();

            super.toXContent(builder, params);

            return builder;
        }
    }

    /**
     * Holds the nodes added through addNode and the exception recorded by the worker that owns it.
     */
    public static class VectorWorkerReport extends ReportListener {
        private Set<DiscoveryNode> nodes;
        private Exception exception;

        public VectorWorkerReport() {
            this.nodes = new HashSet<>();
        }

        public VectorWorkerReport(StreamInput in) throws IOException {
            super(in);
            this.nodes = in.readSet(DiscoveryNode::new);
            // Fields are read in the same order writeTo writes them: base fields, then the node
            // set, then the exception.
            this.exception = in.readException();
        }

        public void addNode(DiscoveryNode node) {
            this.nodes.add(node);
        }

        public void setException(Exception e) {
            this.exception = e;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(nodes);
            out.writeException(exception);
        }
    }
}
