/*
 * Benchmarks a hash-partitioned exchange. One random packet is decoded into a column of 64-bit
 * values and split by hash into one partition per target node. The resulting row sets are then
 * pushed packetCount times, in parallel, into one shared HashPartitionSink. open builds the
 * TaskContext and the sink, so every setter must be called before open. The worker's prepare
 * builds the partition outputs once, run fans out one ExchangeWorker per packet and flushes the
 * sink after all of them complete, and onFinished closes the outputs. Each ExchangeWorker fills
 * its own ExchangeWorkerReport, and ExchangeReport sums those reports for the summary.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.concurrent.TaskExecutors;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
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
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.exec.BatchImpl;
import io.siren.federate.core.task.exec.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.exec.operator.HashPartitioningOperator;
import io.siren.federate.core.task.exec.operator.ReportDataOutOperator;
import io.siren.federate.core.task.exec.upload.HashPartitionSink;
import io.siren.federate.core.util.ExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ExchangeTask extends CancellableTask2<TaskServices> {

    /**
     * Built in open and handed to the exchange operator in prepare, so open must run before the
     * worker prepares.
     */
    private TaskContext taskExecutionContext;
    private DiscoveryNode[] targetNodes;
    private int packetSize;
    private int packetCount;
    private int threadCount;
    private ProjectField[] schema;
    /**
     * Shared by every ExchangeWorker of a run; it is flushed once after all workers complete and
     * closed in close.
     */
    private HashPartitionSink sink;

    public ExchangeTask(String id) {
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

    public void setSchema(ProjectField[] schema) {
        this.schema = schema;
    }

    @Override
    public void open(TaskServices taskContext) {
        super.open(taskContext);
        // The data output must be set, otherwise TaskContext throws a NullPointerException.
        this.taskExecutionContext = new TaskContext(
                getJobId(),
                taskContext.clusterService.getNodeName(),
                getDataOutput(),
                getCancellationToken()
        );
        // The sink allocates from the job-level allocator, while the benchmark's vector container
        // uses the allocator service's own allocator.
        BufferAllocator jobAllocator = taskContext.bufferAllocatorService.getJobManager(getJobId()).getAllocator();
        // Sized from threadCount, packetSize and the number of target nodes; targetNodes must
        // already be set, or targetNodes.length throws a NullPointerException.
        this.sink  = new HashPartitionSink(
                getResultBuilder(),
                getDataUploadService(),
                jobAllocator,
                getThreadPool(),
                threadCount,
                packetSize,
                targetNodes.length
        );
    }

    @Override
    public void close() {
        // The sink is closed first, and the finally block still runs the parent's close if
        // sink.close throws.
        try {
            sink.close();
        } finally {
            super.close();
        }
    }

    @Override
    public ExchangeReport getTaskReport() {
        // The cast holds because createReport always returns an ExchangeReport.
        return (ExchangeReport)super.getTaskReport();
    }

    @Override
    protected ExecutionWorker createWorker() {
        return new ExecutionWorker(getTaskReport(), getExecutor()) {

            private List<RowSetOutput> outputs;

            @Override
            protected void prepare() {
                // Built once per run and shared, read-only, by every ExchangeWorker that run
                // starts.
                outputs = createDataOutputs();
            }

            private List<RowSetOutput> createDataOutputs() {
                final List<RowSetOutput> dataOutputs = new ArrayList<>();
                // Only the packet's size matters, since its bytes are random. Every 8 bytes become
                // one row and a remainder is ignored, so packetSize 1000 gives 125 rows and 1003
                // also gives 125.
                final byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                VectorContainer vectorContainer = createVectorContainer(packet);
                // Partitions on the first schema field into targetNodes.length partitions, so the
                // schema must have at least one field.
                HashPartitioningOperator hashPartitioningOperator = new HashPartitioningOperator(
                        schema[0].toArrowField((byte)1),
                        targetNodes.length
                );
                HashPartitionExchangeOperator hashPartitionExchangeOperator = new HashPartitionExchangeOperator(
                        taskExecutionContext,
                        schema[0].toArrowField((byte)1),
                        Arrays.stream(targetNodes).map(DiscoveryNode::getId).toArray(String[]::new)
                );
                // The chain runs partitioning, then exchange, then the lambda that collects
                // outputs; it is connected before processBatch so that every emitted output is
                // captured.
                hashPartitioningOperator.connect(hashPartitionExchangeOperator);
                // a single vector container is split into multiple RowSetOutput (one per partition)
                hashPartitionExchangeOperator.connect(
                        dataOutput -> dataOutputs.add((RowSetOutput) dataOutput)
                );
                // dataOutputs is returned right after this call, so it holds whatever the operator
                // chain emitted while processing this single batch.
                hashPartitioningOperator.processBatch(new BatchImpl(vectorContainer));
                return dataOutputs;
            }

            @SuppressWarnings("PMD.AvoidCatchingGenericException")
            private VectorContainer createVectorContainer(byte[] packet) {
                // The row schema takes every field of schema, but only vector 0 is filled below.
                Schema rowSchema = new Schema(() -> Arrays.stream(schema).map(x -> x.toArrowField((byte)1)).iterator());
                // Row capacity is packet.length / 8, one row for each 64-bit value.
                VectorContainer vectorContainer = new VectorContainer(getBufferAllocatorService().getAllocator(), rowSchema, packet.length / 8);
                try {
                    LongVector vector = (LongVector)vectorContainer.getVector(0);
                    UnsafeUInt8Writer writer = new UnsafeUInt8Writer(vector);
                    UInt8Holder holder = new UInt8Holder();
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet));
                    // DataInputStream.readLong reads 8 bytes big-endian, so bytes 0 to 7 form row
                    // 0, bytes 8 to 15 form row 1, and so on.
                    for (int i = 0; i < (packet.length/8); i++) {
                        holder.value = inputStream.readLong();
                        writer.writeUInt8(holder);
                    }
                    writer.finish();
                    // Called after writer.finish so the container reports the rows just written.
                    vectorContainer.updateRowCount();
                    return vectorContainer;
                } catch (Throwable t) {
                    // On any failure the partly built container is closed before the error is
                    // wrapped and rethrown.
                    vectorContainer.close();
                    throw new ElasticsearchException("Failed to create the vector container", t);
                }
            }

            @Override
            @SuppressWarnings("PMD.AvoidCatchingGenericException")
            protected void run() {
                try {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        ExchangeWorker worker = new ExchangeWorker(
                                outputs,
                                sink,
                                ((ExchangeReport) report).addWorkerReport()
                        );
                        completableFutures[i] = TaskExecutors.runAsync(
                                ExchangeTask.this,
                                worker,
                                getExecutor()
                        );
                    }
                    // ensure we flush the sink
                    CompletableFuture.allOf(completableFutures).whenCompleteAsync(
                            (unused, throwable) -> {
                                // This callback runs whether or not a worker failed. If a worker
                                // failed, join still rethrows that failure even when flush also
                                // throws, because whenComplete keeps the original exception.
                                sink.flush();
                            },
                            EsExecutors.DIRECT_EXECUTOR_SERVICE
                    ).join();
                } catch (Throwable t) {
                    // Strips the CompletionException wrapper from join. A TaskException from a
                    // worker is rethrown as is, and anything else is wrapped with the job id and
                    // task type.
                    final var t1 = ExceptionUtil.unwrapCompletion(t);
                    if (t1 instanceof TaskException) {
                        throw (TaskException) t1;
                    } else {
                        throw new TaskException(getJobId(), getType(), "Failed to execute the task.", t1);
                    }
                }
            }

            @Override
            protected void onFinished() {
                try {
                    // The outputs are closed after the run, whatever its outcome. Errors from
                    // closing are swallowed so that the parent's onFinished still runs; null
                    // outputs from a failed prepare are skipped.
                    if (outputs != null) {
                        IOUtils.closeWhileHandlingException(outputs);
                    }
                } finally {
                    super.onFinished();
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
        return new ExchangeReport();
    }

    @Override
    protected TaskRunner createExecutor() {
        // The execution worker doubles as the task's runner.
        return createWorker();
    }

    @Override
    public TaskReport getReport() {
        return getTaskReport();
    }

    /**
     * Performs one packet's worth of work: it pushes every shared output through its own reporting
     * operator into the shared sink.
     */
    private static class ExchangeWorker implements Runnable {

        private final List<RowSetOutput> outputs;
        private final HashPartitionSink sink;
        private final ExchangeWorkerReport report;

        @SuppressWarnings("PMD.ArrayIsStoredDirectly")
        ExchangeWorker(List<RowSetOutput> outputs, HashPartitionSink sink, ExchangeWorkerReport report) {
            this.outputs = outputs;
            this.sink = sink;
            this.report = report;
        }

        @Override
        public void run() {
            try {
                ReportDataOutOperator reportOperator = new ReportDataOutOperator(report);
                // A fresh operator per worker means workers share only the sink and the read-only
                // outputs.
                reportOperator.connect(sink);
                report.markStart();
                for (RowSetOutput output : outputs) {
                    reportOperator.consume(output);
                }
            } catch (Exception e) {
                // The failure is recorded and then rethrown so the worker's future completes
                // exceptionally; the finally block still stamps the stop time.
                report.setFailure(e);
                throw e;
            } finally {
                report.markStop();
            }
        }
    }

    public static class ExchangeReport extends TimeoutTaskReport {

        /**
         * Copy-on-write, because workers append reports from run while the getters and
         * serialization may iterate the list.
         */
        protected final List<ExchangeWorkerReport> workerReports = new CopyOnWriteArrayList<>();

        public ExchangeReport() {
            super();
        }

        public ExchangeReport(StreamInput in) throws IOException {
            super(in);
            workerReports.addAll(in.readCollectionAsList(ExchangeWorkerReport::new));
        }

        public ExchangeWorkerReport addWorkerReport() {
            ExchangeWorkerReport taskWorkerReport = new ExchangeWorkerReport();
            workerReports.add(taskWorkerReport);
            return taskWorkerReport;
        }

        @Override
        public int getDataInCount() {
            // Incoming data is not measured for this benchmark, so both in-metrics report -1.
            return -1;
        }

        @Override
        public long getDataInSize() {
            return -1L;
        }

        @Override
        public int getDataOutCount() {
            // Sums the counts of all worker reports; with no reports the result is 0.
            return workerReports.isEmpty() ? 0 : workerReports.stream().mapToInt(TaskMetrics::getDataOutCount).sum();
        }

        @Override
        public long getDataOutSize() {
            return workerReports.isEmpty() ? 0L : workerReports.stream().mapToLong(TaskMetrics::getDataOutSize).sum();
        }

        public Set<DiscoveryNode> getNodes() {
            // Union of the nodes across all worker reports, with duplicates removed by the set.
            return workerReports.isEmpty() ? Collections.emptySet() : workerReports.stream().flatMap(workerReport -> workerReport.nodes.stream()).collect(Collectors.toSet());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Written after the parent fields, in the same order the StreamInput constructor reads
            // them back.
            out.writeCollection(workerReports);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject("summary");
            {
                builder.field("upload_count", getDataOutCount());
                ReportFormatter.writeSize(builder, "upload_size", getDataOutSize());
                // Throughput is the total bytes sent over the task's elapsed milliseconds.
                builder.field("throughput", ReportFormatter.formatThroughput(getDataOutSize(), getTookInMillis()));
            }
            builder.endObject();
            super.toXContent(builder, params);
            return builder;
        }
    }

    /**
     * Per-worker metrics plus the nodes it reached and the failure it hit, if any.
     */
    public static class ExchangeWorkerReport extends TaskMetrics {

        private final Set<DiscoveryNode> nodes;
        private Exception failure;

        public ExchangeWorkerReport() {
            super();
            nodes = new HashSet<>();
        }

        public ExchangeWorkerReport(StreamInput in) throws IOException {
            super(in);
            // Read order mirrors writeTo: parent metrics first, then nodes, then failure.
            nodes = in.readCollectionAsSet(DiscoveryNode::new);
            failure = in.readException();
        }

        public void addNode(DiscoveryNode node) {
            nodes.add(node);
        }

        public void setFailure(Exception e) {
            this.failure = e;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(nodes);
            out.writeException(failure);
        }
    }
}
