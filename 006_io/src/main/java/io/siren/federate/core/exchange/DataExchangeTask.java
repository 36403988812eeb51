/*
 * Runs a network exchange load test. Random bytes become one column of long values, which are
 * hash-partitioned once into per-node outputs, and packetCount parallel workers then each resend
 * those outputs into a shared HashPartitionSink. The setters must run before prepare, which builds
 * the execution context and the sink from their values. generateInput then builds the outputs, and
 * runWorkers starts the workers and opens the sink once they have all ended. closeResources closes
 * the outputs and release closes the sink. Each worker logs into its own DataWorkerReport, and
 * DataExchangeReport sums these into the summary.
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
import io.siren.federate.core.tap.operator.HashPartitionOperator;
import io.siren.federate.core.tap.operator.PartitionOperator;
import io.siren.federate.core.tap.operator.ReportOperator;
import io.siren.federate.core.task.pipeline.sink.HashPartitionSink;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.io.rowset.RowSetOutput;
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

public class DataExchangeTask extends AbstractTask<TaskContext> {
    /**
     * Built in prepare and handed to the exchange operator; it is null until prepare has run.
     */
    TaskExecutionContext executionContext;
    DiscoveryNode[] targetNodes;
    /**
     * Payload size in bytes; each full 8 bytes become one long row and a tail shorter than 8 bytes
     * is dropped, e.g. 1030 bytes give 128 rows.
     */
    int packetSize;
    /**
     * Number of workers started by runWorkers; each one resends the whole partitioned payload, so
     * the volume sent is this count times the payload.
     */
    int packetCount;
    private int threadCount;
    /**
     * Partitions per target node; the hash step splits rows into this value times the node count,
     * e.g. 4 per node over 3 nodes gives 12 partitions.
     */
    int partitionsPerNode;
    /**
     * Only the first field is hashed, and the vector built for it must be a RequiredLongVector.
     */
    SchemaField[] schema;
    /**
     * Shared by all workers: created in prepare, opened after every worker has ended, and closed
     * in release.
     */
    HashPartitionSink sink;

    public DataExchangeTask(String jobId) {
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
        // Requires targetNodes, threadCount and packetSize to be set beforehand, and getNodes to
        // return at least one node, whose first entry goes into the execution context.
        executionContext = new TaskExecutionContext(getJobId(), taskContext.node.getNodeName(), getNodes()[0], getExecutionService());
        sink = new HashPartitionSink(getRootAllocator(), getUploader(), getThreadPool(), threadCount, packetSize, targetNodes.length);
    }

    @Override
    public void release() {
        try {
            // The sink is closed first, and the finally block still runs super.release if closing
            // it throws.
            sink.close();
        } finally {
            super.release();
        }
    }

    @Override
    protected Executor createExecutor() {
        return new Executor(getTaskReport(), getWorkerExecutor()) {
            // Filled by generateInput and read by every worker, so generateInput has to complete
            // before runWorkers starts.
            private List<RowSetOutput> outputs;

            @Override
            protected void generateInput() {
                this.outputs = createOutputs();
            }

            // Partitions a random payload once, so that workers only resend the partitioned outputs
            private List<RowSetOutput> createOutputs() {
                List<RowSetOutput> dataOutputs = new ArrayList<>();
                byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                // The container is closed when this block ends, right after the push; only the
                // outputs gathered by the final callback are kept for the workers.
                try (VectorContainer vectorContainer = createContainer(packet)) {
                    HashPartitionOperator hashPartitioningOperator
                        = new HashPartitionOperator(schema[0].ofType((byte) 1), partitionsPerNode * targetNodes.length);
                    PartitionOperator hashPartitionExchangeOperator = new PartitionOperator(
                        executionContext,
                        schema[0].ofType((byte) 1),
                        partitionsPerNode,
                        Arrays.stream(targetNodes).map(DiscoveryNode::getId).toArray(String[]::new));
                    // The chain runs from hash partitioning to the exchange operator, whose
                    // outputs are cast to RowSetOutput and added to dataOutputs; the push drives
                    // the whole chain before the list is returned.
                    hashPartitioningOperator.connect(hashPartitionExchangeOperator);
                    hashPartitionExchangeOperator.connect(dataOutput -> dataOutputs.add((RowSetOutput)dataOutput));
                    hashPartitioningOperator.push(new Batch(vectorContainer));
                }

                return dataOutputs;
            }

            private VectorContainer createContainer(byte[] packet) {
                BatchSchema batchSchema = new BatchSchema(() ->
                    Arrays.stream(schema)
                        .map(field -> field.ofType((byte) 1))
                        .iterator()
                );
                // One row for each full 8 bytes, so a 1024-byte packet gives a container sized for
                // 128 rows.
                VectorContainer vectorContainer = new VectorContainer(getAllocatorProvider().getAllocator(), batchSchema, packet.length / 8);
                try {
                    // The cast needs the first schema field to produce a RequiredLongVector; any
                    // mismatch throws and is handled by the catch below.
                    RequiredLongVector vector = (RequiredLongVector)vectorContainer.getVector(0);
                    VectorWriter writer = new VectorWriter(vector);
                    UInt8Holder holder = new UInt8Holder();
                    // readLong reads the next 8 bytes big-endian, so the loop uses exactly as many
                    // values as the container was sized for.
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet));
                    for (int i = 0; i < packet.length / 8; i++) {
                        holder.value = inputStream.readLong();
                        writer.write(holder);
                    }
                    writer.flush();
                    vectorContainer.updateRowCount();
                } catch (Throwable t) {
                    // The half-built container is closed here because the caller never receives it
                    // on failure.
                    vectorContainer.close();
                    throw new ElasticsearchException("Failed to create the vector container", t);
                }

                return vectorContainer;
            }

            @Override
            protected void runWorkers() {
                try {
                    // One future per worker; each worker gets its own report from
                    // createWorkerReport but shares the outputs and the sink.
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        Runnable worker = new DataExchangeWorker(
                            outputs,
                            sink, getAllocatorProvider().getAllocator(), ((DataExchangeReport) report).createWorkerReport());
                        completableFutures[i] = ExecutorUtils.submit(DataExchangeTask.this, worker, getWorkerExecutor());
                    }

                    // whenCompleteAsync runs after every future has ended, whether it succeeded or
                    // failed, so sink.open runs in both cases; join then throws if any worker
                    // failed.
                    CompletableFuture.allOf(completableFutures)
                        .whenCompleteAsync((unused, throwable) -> sink.open(), getThreadPool().executor("same"))
                        .join();
                } catch (Throwable t) {
                    // Worker failures arrive wrapped by the futures, so the root cause is
                    // unwrapped; a TaskException is rethrown unchanged, and anything else is
                    // wrapped with the job id and node name.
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
                    // Outputs are closed before the base resources, and super.closeResources still
                    // runs if that step fails.
                    IOUtils.closeWhileHandlingException(outputs);
                } finally {
                    super.closeResources();
                }
            }
        };
    }

    @Override
    protected TaskListener createReporter(Report taskReport) {
        // No methods are overridden; the anonymous subclass only instantiates the base
        // TaskListener for the given report.
        return new TaskListener(taskReport) {};
    }

    @Override
    protected TaskReport createTaskReport() {
        // runWorkers casts the report to DataExchangeReport, so this factory must keep returning
        // that type.
        return new DataExchangeReport();
    }

    @Override
    protected Report createReport() {
        // Delegates so that both report factories build a new DataExchangeReport.
        return createTaskReport();
    }

    @Override
    protected TaskExecution createExecution() {
        return createExecutor();
    }

    /**
     * One instance per packet: it pushes every shared output, in list order, through a new
     * ReportOperator into the sink.
     */
    static class DataExchangeWorker implements Runnable {
        private final List<RowSetOutput> outputs;
        private final HashPartitionSink sink;
        private final BufferAllocator allocator;
        private final DataWorkerReport report;

        DataExchangeWorker(List<RowSetOutput> dataOutputs, HashPartitionSink sink, BufferAllocator bufferAllocator, DataWorkerReport taskWorkerReport) {
            this.outputs = dataOutputs;
            this.sink = sink;
            this.allocator = bufferAllocator;
            this.report = taskWorkerReport;
        }

        @Override
        public void run() {
            // report.start is called once per output, while report.finish runs once in the finally
            // block, after the last output or after a failure.
            try {
                for (RowSetOutput output : outputs) {
                    ReportOperator reportOperator = new ReportOperator(report);
                    reportOperator.connect(sink);
                    report.start();
                    reportOperator.push(output.toReceiver(allocator));
                }
            } catch (Exception e) {
                // The exception is recorded in the worker report, and rethrowing it also fails
                // this worker's future.
                report.setException(e);
                throw e;
            } finally {
                report.finish();
            }
        }
    }

    public static class DataExchangeReport extends TaskReport {
        /**
         * Wrapped with synchronizedList, so each add and size call takes the list's lock.
         */
        protected final List<DataWorkerReport> workerReports;

        public DataExchangeReport() {
            super();
            this.workerReports = Collections.synchronizedList(new ArrayList<>());
        }

        public DataExchangeReport(StreamInput in) throws IOException {
            super(in);
            this.workerReports = Collections.synchronizedList(new ArrayList<>());
            // Reads the base fields first and then the worker reports, matching the order used in
            // writeTo.
            this.workerReports.addAll(in.readList(DataWorkerReport::new));
        }

        public DataWorkerReport createWorkerReport() {
            DataWorkerReport taskWorkerReport = new DataWorkerReport();
            workerReports.add(taskWorkerReport);

            return taskWorkerReport;
        }

        @Override
        public int getRetries() {
            // This task returns -1 here instead of a count, and getEstimatedRows does the same.
            return -1;
        }

        @Override
        public long getEstimatedRows() {
            return -1;
        }

        @Override
        public int getUploadCount() {
            // Sums the count recorded in each worker report; with no workers the total is 0.
            return workerReports.size() == 0 ? 0
                    : workerReports.stream().mapToInt(workerReport -> workerReport.getCount()).sum();
        }

        @Override
        public long getUploadSize() {
            return workerReports.size() == 0 ? 0
                    : workerReports.stream().mapToLong(workerReport -> workerReport.getSize()).sum();
        }

        public Set<DiscoveryNode> getNodes() {
            // Union of the nodes recorded in all worker reports, so a node reached by several
            // workers appears only once.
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
            // Writes a summary object first, with the upload count, the formatted upload size and
            // a throughput from upload size and elapsed time, then the base report fields.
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
     * Per-worker record of the nodes added through addNode and of the exception that stopped the
     * worker, if any.
     */
    public static class DataWorkerReport extends ReportListener {
        private Set<DiscoveryNode> nodes;
        private Exception exception;

        public DataWorkerReport() {
            this.nodes = new HashSet<>();
        }

        public DataWorkerReport(StreamInput in) throws IOException {
            super(in);
            this.nodes = in.readSet(DiscoveryNode::new);
            // Read order mirrors writeTo: base fields, then the node set, then the exception.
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
