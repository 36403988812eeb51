/*
 * Measures end-to-end throughput of hash partitioning, serialization and sending unsigned 64-bit
 * values to a set of target nodes through one shared ExchangeSink. Setters supply the target
 * nodes, packet size, packet count, thread count and schema, and initialize reads targetNodes,
 * threadCount and packetSize, so those must be set first. The execution's prepare step turns one
 * packet of random bytes into values, partitions and serializes them once, and keeps the resulting
 * buffers. execute then starts packetCount ExchangeWorker runs that each replay every kept buffer
 * into the sink. Per-worker reports record counts and sizes, and ExchangeReport sums them into its
 * summary.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.io.container.DataOutputBuffer;
import io.siren.federate.core.io.container.VectorContainer;
import io.siren.federate.core.io.container.VectorSchema;
import io.siren.federate.core.io.container.writer.UInt8VectorWriter;
import io.siren.federate.core.io.vector.UnsignedLongVector;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.AbstractTaskReport;
import io.siren.federate.core.task.JsonUtils;
import io.siren.federate.core.task.ReportingTask;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.TaskExecutionException;
import io.siren.federate.core.task.TaskExecutor;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskWorkerReport;
import io.siren.federate.core.task.pipeline.VectorBatch;
import io.siren.federate.core.task.pipeline.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.pipeline.operator.HashPartitioningOperator;
import io.siren.federate.core.task.pipeline.operator.ReportOperator;
import io.siren.federate.core.task.pipeline.sink.ExchangeSink;
import io.siren.federate.core.util.ExceptionUtils;
import io.siren.federate.core.util.concurrent.TaskFutures;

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

import io.siren.federate.core.planner.physical.PhysicalField;

public class ExchangeBenchmark extends ReportingTask<TaskContext> {

    /**
     * Built in initialize from the job id, the local node name, the first task id and the task
     * options; the exchange operator built in prepare needs it.
     */
    TaskExecutionContext executionContext;
    DiscoveryNode[] targetNodes;
    /**
     * Bytes of random data in the one packet, also passed to the sink. Only whole 8-byte values
     * are used, so 1000 gives 125 values and 7 gives none.
     */
    int packetSize;
    /**
     * Number of worker runs started by execute. Each run sends every prepared buffer, so 4 runs
     * over 3 buffers make 12 sends.
     */
    int packetCount;
    private int threadCount;

    /**
     * Only the first field is used for hashing, and vector 0 must be an UnsignedLongVector because
     * createVectorContainer casts it to one.
     */
    PhysicalField[] schema;

    /**
     * Shared by every worker run: created in initialize, completed once all runs finish, closed in
     * release.
     */
    ExchangeSink sink;

    public ExchangeBenchmark(final String jobId) {
        super(jobId);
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

    public void setSchema(final PhysicalField[] schema) {
        this.schema = schema;
    }

    /**
     * targetNodes.length fixes how many partitions the sink is built for, so targetNodes must be
     * set before this call or it fails here.
     */
    @Override
    public void initialize(final TaskContext taskContext) {
        super.initialize(taskContext);
        this.executionContext = new TaskExecutionContext(getJobId(), taskContext.clusterService.getNodeName(),
                getTaskIds()[0], getTaskOptions());
        // The sink allocates from job-level memory, while the test data in createVectorContainer
        // uses task memory.
        final BufferAllocator jobAllocator = taskContext.memoryService.getJobMemory(getJobId()).getAllocator();
        this.sink = new ExchangeSink(getTransportService(), getLocalNode(), jobAllocator,
                getThreadPool(), threadCount, packetSize, targetNodes.length);
    }

    @Override
    public void release() {
        // The try/finally makes sure super.release still runs when closing the sink throws.
        try {
            sink.close();
        } finally {
            super.release();
        }
    }

    @Override
    public ExchangeReport getReport() {
        return (ExchangeReport) super.getReport();
    }

    @Override
    protected ReportingTask.Execution createExecution() {
        return new Execution(getReport(), getWorkerExecutor()) {

            private List<DataOutputBuffer> outputs;

            @Override
            protected void prepare() {
                // Built once, before any worker starts; every worker in execute iterates this same
                // list.
                outputs = createOutputs();
            }

            private List<DataOutputBuffer> createOutputs() {
                final List<DataOutputBuffer> dataOutputs = new ArrayList<>();
                // create data
                final byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                final VectorContainer vectorContainer = createVectorContainer(packet);
                // The partition count equals the number of target nodes, keyed on the first schema
                // field.
                final HashPartitioningOperator hashPartitioningOperator = new HashPartitioningOperator(
                        schema[0].toArrowField((byte)1), targetNodes.length);
                final HashPartitionExchangeOperator hashPartitionExchangeOperator = new HashPartitionExchangeOperator(
                        executionContext, schema[0].toArrowField((byte)1), Arrays.stream(targetNodes).map(
                         discoveryNode -> discoveryNode.getId()).toArray(String[]::new));
                hashPartitioningOperator.setDownstream(hashPartitionExchangeOperator);
                // collect the serialized partitions instead of sending them
                hashPartitionExchangeOperator.setDownstream(dataOutput -> {
                    // The cast assumes the exchange operator emits DataOutputBuffer instances;
                    // buffers are kept in the order they are emitted.
                    dataOutputs.add((DataOutputBuffer) dataOutput);
                });
                // The list is returned right after process returns, so it holds whatever was
                // emitted during that call.
                hashPartitioningOperator.process(new VectorBatch(vectorContainer));
                return dataOutputs;
            }

            private VectorContainer createVectorContainer(final byte[] packet) {
                final VectorSchema s = new VectorSchema(() ->
                        Arrays.stream(schema).map(f -> f.toArrowField((byte)1)).iterator());
                // each value takes 8 bytes of the packet
                final VectorContainer container = new VectorContainer(getTaskMemory().getAllocator(), s,
                        packet.length / 8);
                try {
                    final UnsignedLongVector vector = (UnsignedLongVector) container.getVector(0);
                    final UInt8VectorWriter writer = new UInt8VectorWriter(vector);
                    final UInt8Holder holder = new UInt8Holder();
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
                    // Each readLong consumes 8 big-endian bytes, and leftover bytes past the last
                    // multiple of 8 are never read.
                    for (int i = 0; i < packet.length / 8; ++i) {
                        holder.value = in.readLong();
                        writer.write(holder);
                    }
                    writer.finish();
                    container.seal();
                    return container;
                } catch (Throwable t) {
                    container.close();
                    throw new ElasticsearchException("Failed to create the vector container", t);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void execute() {
                try {
                    // With packetCount 0 the array is empty, allOf completes at once and the sink
                    // is completed without any data.
                    final CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; ++i) {
                        final  ExchangeWorker worker = new ExchangeWorker(outputs, sink,
                                ((ExchangeReport) report).newWorkerReport());
                        completableFutures[i] = TaskFutures.runAsync(ExchangeBenchmark.this, worker,
                                getWorkerExecutor());
                    }
                    // sink.complete runs whether the workers succeeded or failed; join then
                    // rethrows a worker failure wrapped in a CompletionException.
                    CompletableFuture.allOf(completableFutures)
                            .whenCompleteAsync((ignore, t) -> sink.complete(),
                                    getThreadPool().executor("same")).join();
                } catch (Throwable t) {
                    // The cause is unwrapped so a TaskExecutionException passes through unchanged,
                    // while anything else is wrapped with the job and task ids.
                    t = ExceptionUtils.unwrap(t);
                    if (t instanceof TaskExecutionException) {
                        throw (TaskExecutionException) t;
                    } else {
                        throw new TaskExecutionException(getJobId(), getTaskId(),
                                "Failed to execute the task.", t);
                    }
                }
            }

            @Override
            protected void cleanup() {
                try {
                    // The buffers from prepare are closed even if execute failed, and
                    // super.cleanup still runs if closing throws.
                    IOUtils.closeWhileHandlingException(outputs);
                } finally {
                    super.cleanup();
                }
            }
        };
    }

    @Override
    protected AbstractTask<TaskContext>.ReportHandler createReportHandler(final TaskReport taskReport) {
        return new ReportHandler(taskReport) {
        };
    }

    @Override
    protected AbstractTaskReport createReport() {
        return new ExchangeReport();
    }

    @Override
    protected TaskReport newReport() {
        return createReport();
    }

    @Override
    protected TaskExecutor createExecutor() {
        return createExecution();
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }

    /**
     * Runnable for one timed run: it pushes every buffer in the shared list through its own
     * ReportOperator into the shared sink.
     */
    static class ExchangeWorker implements Runnable {

        private final List<DataOutputBuffer> dataOutputs;

        private final ExchangeSink sink;

        private final ExchangeWorkerReport workerReport;


        ExchangeWorker(final List<DataOutputBuffer> dataOutputs,
          final ExchangeSink sink,
          final ExchangeWorkerReport taskWorkerReport) {

            this.dataOutputs = dataOutputs;
            this.sink = sink;
            this.workerReport = taskWorkerReport;
        }

        @Override
        public void run() {
            try {
                // A fresh ReportOperator per run sends counts to this worker's report before each
                // buffer reaches the sink.
                final ReportOperator reportOperator = new ReportOperator(workerReport);
                reportOperator.setDownstream(sink);
                // Timing starts before the first buffer; stop sits in finally so a failed run
                // still gets an end time.
                workerReport.start();
                for (DataOutputBuffer output: dataOutputs) {
                    reportOperator.process(output);
                }
            } catch (Exception e) {
                // The exception is kept on the report so it is serialized with it, then rethrown
                // so the run's future fails.
                workerReport.setException(e);
                throw e;
            } finally {
                workerReport.stop();
            }
        }
    }

    public static class ExchangeReport extends AbstractTaskReport {

        /**
         * Synchronized because reports are added on the task thread while worker threads update
         * their own entries.
         */
        protected final List<ExchangeWorkerReport> workerReports =
                Collections.synchronizedList(new ArrayList<>());

        public ExchangeReport() {
            super();
        }

        public ExchangeReport(final StreamInput in) throws IOException {
            super(in);
            // Reads the worker reports after the base fields, the same order writeTo writes them.
            workerReports.addAll(in.readList(ExchangeWorkerReport::new));
        }

        public ExchangeWorkerReport newWorkerReport() {
            final ExchangeWorkerReport taskWorkerReport = new ExchangeWorkerReport();
            workerReports.add(taskWorkerReport);
            return taskWorkerReport;
        }

        @Override
        public int getExpectedCount() {
            return -1;
        }

        @Override
        public long getExpectedSize() {
            return -1;
        }

        @Override
        public int getProcessedCount() {
            // Sums the counts of all worker reports, e.g. 3 and 5 give 8; an empty list gives 0.
            return workerReports.isEmpty() ? 0 : workerReports.stream().mapToInt(TaskWorkerReport::getCount).sum();
        }

        @Override
        public long getProcessedSize() {
            return workerReports.isEmpty() ? 0 : workerReports.stream().mapToLong(TaskWorkerReport::getSize).sum();
        }


        /**
         * Union of the nodes of every worker report, so a node named by several workers appears
         * once.
         */
        public Set<DiscoveryNode> getNodes() {
            return workerReports.isEmpty()? Collections.emptySet():
                    workerReports.stream().flatMap(
                            workerReport -> workerReport.nodes.stream()).collect(Collectors.toSet());
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeList(workerReports);
        }

        @Override
        public XContentBuilder toXContent(final XContentBuilder builder,
                                          final ToXContent.Params params) throws IOException {
            // The summary object is written before the base report's own fields.
            builder.startObject("summary");
            builder.field("upload_count", getProcessedCount());
            JsonUtils.writeByteSize(builder, "upload_size", getProcessedSize());
            // Throughput is derived from the summed processed size and the task's elapsed time.
            builder.field("throughput", JsonUtils.throughput(getProcessedSize(), getElapsedTime()));
            builder.endObject();
            super.toXContent(builder, params);
            return builder;
        }
    }

    public static class ExchangeWorkerReport extends TaskWorkerReport {

        private final Set<DiscoveryNode> nodes;

        private Exception exception;


        public ExchangeWorkerReport() {
            super();
            this.nodes = new HashSet<>();
        }

        public ExchangeWorkerReport(final StreamInput in) throws IOException {
            super(in);
            // Reads base fields, then the node set, then the exception, matching writeTo's write
            // order.
            this.nodes = in.readSet(DiscoveryNode::new);
            this.exception = in.readException();
        }

        public void addNode(final DiscoveryNode node) {
            this.nodes.add(node);
        }


        public void setException(final Exception e) {
            exception = e;
        }



        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(nodes);
            out.writeException(exception);
        }

    }
}
