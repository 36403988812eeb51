/*
 * Measures the throughput of a full per-worker pipeline that hash-partitions, serializes and sends
 * unsigned 64-bit values to target nodes through one shared ExchangeSink. Setters supply the
 * target nodes, packet size, packet count, thread count and schema, and initialize needs
 * targetNodes, threadCount and packetSize already set. prepare splits one packet of random bytes
 * into sealed containers of at most the cluster's pipeline batch size. execute starts packetCount
 * HashPartitionWorker runs; each builds its own pipeline that reads every shared container,
 * partitions, serializes, counts and feeds the sink, so partitioning cost is repeated on every
 * run. Worker reports are summed by HashPartitionReport for the summary.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.io.container.VectorContainer;
import io.siren.federate.core.io.container.VectorSchema;
import io.siren.federate.core.io.container.writer.UInt8VectorWriter;
import io.siren.federate.core.io.vector.UnsignedLongVector;
import io.siren.federate.core.planner.physical.PhysicalField;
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
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.task.pipeline.PipelineBuilder;
import io.siren.federate.core.task.pipeline.Tap;
import io.siren.federate.core.task.pipeline.TapPipeline;
import io.siren.federate.core.task.pipeline.VectorBatch;
import io.siren.federate.core.task.pipeline.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.pipeline.operator.HashPartitioningOperator;
import io.siren.federate.core.task.pipeline.operator.ReportOperator;
import io.siren.federate.core.task.pipeline.sink.ExchangeSink;
import io.siren.federate.core.task.pipeline.tap.AbstractTap;
import io.siren.federate.core.task.pipeline.tap.schema.TapSchema;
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

public class HashPartitionBenchmark extends ReportingTask<TaskContext> {

    /**
     * Built in initialize from the job id, the local node name, the first task id and the task
     * options; every worker's tap and exchange operator use it.
     */
    TaskExecutionContext executionContext;
    DiscoveryNode[] targetNodes;
    /**
     * Bytes of random data in the packet, also passed to the sink; only whole 8-byte values are
     * kept.
     */
    int packetSize;
    /**
     * Number of worker runs; each run reads all prepared containers once.
     */
    int packetCount;
    private int threadCount;

    /**
     * All fields form the tap and container schemas, but only the first is hashed, and vector 0
     * must be an UnsignedLongVector.
     */
    PhysicalField[] schema;

    /**
     * Shared by every worker pipeline as its final stage; completed after all runs and closed in
     * release.
     */
    ExchangeSink sink;

    public HashPartitionBenchmark(final String jobId) {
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
     * targetNodes.length fixes the sink's partition count, so targetNodes must be set before this
     * call.
     */
    @Override
    public void initialize(final TaskContext taskContext) {
        super.initialize(taskContext);
        this.executionContext = new TaskExecutionContext(getJobId(), taskContext.clusterService.getNodeName(),
                getTaskIds()[0], getTaskOptions());
        final BufferAllocator jobAllocator = taskContext.memoryService.getJobMemory(getJobId()).getAllocator();
        this.sink = new ExchangeSink(getTransportService(), getLocalNode(), jobAllocator,
                getThreadPool(), threadCount, packetSize, targetNodes.length);
    }

    @Override
    public void release() {
        // The try/finally lets super.release run even if closing the sink throws.
        try {
            sink.close();
        } finally {
            super.release();
        }
    }

    @Override
    protected ReportingTask.Execution createExecution() {
        return new Execution(getReport(), getWorkerExecutor()) {

            // Shared read-only by every worker; closed in cleanup, not by the workers.
            private VectorContainer[] containers;

            @Override
            protected void prepare() {
                // create data
                final byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                // Data is built once here, so random generation and copying are not part of the
                // timed runs.
                containers = createContainers(packet);
            }

            private VectorContainer[] createContainers(final byte[] packet) {
                final VectorSchema s = new VectorSchema(() ->
                        Arrays.stream(schema).map(f -> f.toArrowField((byte)1)).iterator());

                // each value takes 8 bytes of the packet
                final long totalNumValues = packet.length / 8;
                // The batch size comes from the cluster-wide metadata settings at the time prepare
                // runs.
                final int batchSize = TapPipeline.BATCH_SIZE.get(getClusterService().state().metadata().settings());
                // One container per started batch, e.g. 125,000 values with batchSize 10,000 gives
                // 13 containers.
                final VectorContainer[] containers = new VectorContainer[
                        (int) Math.ceil((double) totalNumValues / batchSize)];
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
                for(int i =0; i < containers.length; ++i) {
                    // Every container is allocated with the full batchSize capacity, even the
                    // last, partly filled one.
                    final VectorContainer container = new VectorContainer(getTaskMemory().getAllocator(), s, batchSize);
                    try {
                        final UnsignedLongVector vector = (UnsignedLongVector) container.getVector(0);
                        final UInt8VectorWriter writer = new UInt8VectorWriter(vector);
                        final UInt8Holder holder = new UInt8Holder();
                        // Fills batchSize values, or fewer in the last container: in the example
                        // above, container 12 gets 125,000 - 120,000 = 5,000.
                        for (int j = 0; j < Math.min(batchSize, totalNumValues - (long) i * batchSize); ++j) {
                            holder.value = in.readLong();
                            writer.write(holder);
                        }
                        writer.finish();
                        container.seal();
                        // Stored only after sealing, so a failure before this leaves the container
                        // out of the array.
                        containers[i] = container;
                    } catch (Throwable t) {
                        // This container is closed explicitly since it is not in the array yet,
                        // then the containers already stored are closed before rethrowing.
                        container.close();
                        IOUtils.closeWhileHandlingException(containers);
                        throw new ElasticsearchException("Failed to create the vector container", t);
                    }

                }

                return containers;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void execute() {
                try {
                    // With packetCount 0 the array is empty, allOf completes at once and the sink
                    // is completed with no data.
                    final CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; ++i) {
                        // Each run shares the containers, sink and execution context but gets its
                        // own worker report and its own pipeline.
                        final HashPartitionWorker worker = new HashPartitionWorker(schema, containers, sink,
                                getTaskMemory().getAllocator(), executionContext, targetNodes,
                                ((HashPartitionReport) report).newWorkerReport());
                        completableFutures[i] = TaskFutures.runAsync(HashPartitionBenchmark.this, worker,
                                getWorkerExecutor());
                    }
                    // sink.complete runs after every run ends, successful or not; join then
                    // rethrows a failure wrapped in a CompletionException.
                    CompletableFuture.allOf(completableFutures)
                            .whenCompleteAsync((ignore, t) -> sink.complete(),
                                    getThreadPool().executor("same")).join();
                } catch (Throwable t) {
                    // The cause is unwrapped so a TaskExecutionException passes through unchanged;
                    // anything else is wrapped with the job and task ids.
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
                    // Containers are closed even when execute failed; super.cleanup runs
                    // afterwards in finally.
                    IOUtils.closeWhileHandlingException(containers);
                } finally {
                    super.cleanup();
                }
            }
        };
    }

    @Override
    protected AbstractTask<TaskContext>.ReportHandler createReportHandler(final TaskReport taskReport) {
        // The anonymous subclass adds nothing to the base handler.
        return new ReportHandler(taskReport) {
        };
    }

    @Override
    protected AbstractTaskReport createReport() {
        return new HashPartitionReport();
    }

    @Override
    protected TaskReport newReport() {
        return createReport();
    }

    @Override
    protected TaskExecutor createExecutor() {
        return createExecution();
    }

    /**
     * Runnable for one timed run. The constructor builds a tap over the shared containers, and run
     * wires the rest of the pipeline and runs it.
     */
    static class HashPartitionWorker implements Runnable {


        /**
         * Arrow form of the first schema field, used both for hashing and for serializing
         * partitions.
         */
        private final org.apache.arrow.vector.types.pojo.Field arrowField;
        private final Tap pipeline;

        private final ExchangeSink sink;

        private final TaskExecutionContext executionContext;


        private final DiscoveryNode[] targetNodes;

        private final HashPartitionWorkerReport workerReport;


        HashPartitionWorker(final PhysicalField[] schema, final VectorContainer[] containers,
                            final ExchangeSink sink,
                            final BufferAllocator bufferAllocator,
                            final TaskExecutionContext taskExecutionContext,
                            final DiscoveryNode[] targetNodes,
                            final HashPartitionWorkerReport taskWorkerReport) {

            this.arrowField = schema[0].toArrowField((byte)1);
            this.sink = sink;
            this.executionContext = taskExecutionContext;
            this.targetNodes = targetNodes;
            this.workerReport = taskWorkerReport;
            // The tap's schema covers every field in schema, and it allocates from the task
            // allocator passed in.
            this.pipeline = new AbstractTap(taskExecutionContext, TapSchema.of(schema), bufferAllocator) {

                @Override
                protected String getName() {
                    return "hash_partition_pipeline_benchmark_tap";
                }

                @Override
                protected void generate() {
                    // Containers are emitted in array order, one batch per container.
                    for (final VectorContainer container : containers) {
                        // The result of borrow is closed by try-with-resources once the consumer
                        // returns; the shared container stays open for other runs.
                        try (final VectorContainer borrowedContainer = container.borrow(
                                targetNodes)) {
                            consumer.accept(new VectorBatch(borrowedContainer));
                        }
                    }
                }

                @Override
                protected void onBatch(Batch batch) {

                }
            };
        }

        @Override
        public void run() {
            try {
                // Operators are created on each run, so no partitioning or exchange state is
                // shared between workers.
                final HashPartitioningOperator hashPartitioningOperator = new HashPartitioningOperator(arrowField,
                        targetNodes.length);
                final HashPartitionExchangeOperator hashPartitionExchangeOperator = new HashPartitionExchangeOperator(
                        executionContext, arrowField, Arrays.stream(targetNodes).map(
                        DiscoveryNode::getId).toArray(String[]::new));
                final ReportOperator reportOperator = new ReportOperator(workerReport);

                // The add order mirrors the wiring ExchangeBenchmark does by hand: partition, then
                // exchange, then report, then sink, with the tap first.
                final PipelineBuilder builder = new PipelineBuilder();
                builder.add(pipeline);
                builder.add(hashPartitioningOperator);
                builder.add(hashPartitionExchangeOperator);
                builder.add(reportOperator);
                builder.add(sink);

                // Timing starts after the pipeline is assembled, so building it is not measured;
                // stop in finally records an end time even on failure.
                workerReport.start();
                builder.build().run();
            } catch (Exception e) {
                // The exception is stored so it travels with the serialized report, then rethrown
                // so the run's future fails.
                workerReport.setException(e);
                throw e;
            } finally {
                workerReport.stop();
            }
        }
    }

    public static class HashPartitionReport extends AbstractTaskReport {

        /**
         * Synchronized so that adding reports on the task thread and reading them elsewhere are
         * serialized on one lock.
         */
        protected final List<HashPartitionWorkerReport> workerReports =
                Collections.synchronizedList(new ArrayList<>());

        public HashPartitionReport() {
            super();
        }

        public HashPartitionReport(final StreamInput in) throws IOException {
            super(in);
            // Worker reports are read after the base fields, matching the order writeTo writes
            // them.
            workerReports.addAll(in.readList(HashPartitionWorkerReport::new));
        }

        public HashPartitionWorkerReport newWorkerReport() {
            final HashPartitionWorkerReport taskWorkerReport = new HashPartitionWorkerReport();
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
            // Sums every worker's count, e.g. 2,000 and 3,000 give 5,000; no workers gives 0.
            return workerReports.isEmpty() ? 0 : workerReports.stream().mapToInt(TaskWorkerReport::getCount).sum();
        }

        @Override
        public long getProcessedSize() {
            return workerReports.isEmpty() ? 0 : workerReports.stream().mapToLong(TaskWorkerReport::getSize).sum();
        }


        /**
         * Union of every worker's nodes; a node reported by several workers appears once.
         */
        public Set<DiscoveryNode> getNodes() {
            return workerReports.isEmpty()? Collections.emptySet(): workerReports.stream().flatMap(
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
            // The summary object is written before the base report's fields.
            builder.startObject("summary");
            builder.field("upload_count", getProcessedCount());
            JsonUtils.writeByteSize(builder, "upload_size", getProcessedSize());
            // Throughput is derived from the summed size and the task's elapsed time.
            builder.field("throughput", JsonUtils.throughput(getProcessedSize(), getElapsedTime()));
            builder.endObject();
            super.toXContent(builder, params);
            return builder;
        }
    }

    public static class HashPartitionWorkerReport extends TaskWorkerReport {

        private final Set<DiscoveryNode> nodes;

        private Exception exception;


        public HashPartitionWorkerReport() {
            super();
            this.nodes = new HashSet<>();
        }

        public HashPartitionWorkerReport(final StreamInput in) throws IOException {
            super(in);
            // Reads base fields, then the node set, then the exception, matching writeTo.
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
