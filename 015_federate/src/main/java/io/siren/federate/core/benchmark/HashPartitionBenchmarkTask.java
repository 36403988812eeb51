/*
 * Benchmarks hash-partitioned exchange by turning one random packet into sealed record batches of
 * unsigned 64-bit values, then starting packetCount workers that each push every batch through a
 * pipeline. The pipeline hashes the first field over the target nodes, routes each partition to
 * its node id, counts the traffic in a per-worker report and hands it to one ExchangeSink shared
 * by all workers. The setters must run before initialize, which builds the transfer context and
 * the sink from them. The runnable's prepare builds the batches, execute runs the workers and
 * finishes the sink once they all complete, and cleanup releases the batches.
 */
package io.siren.federate.core.benchmark;

import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.async.AsyncTasks;
import io.siren.federate.core.io.container.RecordBatch;
import io.siren.federate.core.io.container.Schema;
import io.siren.federate.core.io.container.writer.UnsignedLongWriter;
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
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.task.pipeline.ContainerBatch;
import io.siren.federate.core.task.pipeline.PipelineBuilder;
import io.siren.federate.core.task.pipeline.PipelineFactory;
import io.siren.federate.core.task.pipeline.Tap;
import io.siren.federate.core.task.pipeline.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.pipeline.operator.HashPartitioningOperator;
import io.siren.federate.core.task.pipeline.operator.ReportOperator;
import io.siren.federate.core.task.pipeline.sink.ExchangeSink;
import io.siren.federate.core.task.pipeline.tap.AbstractTap;
import io.siren.federate.core.task.pipeline.tap.support.SchemaConverter;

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
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class HashPartitionBenchmarkTask extends AbstractTask<TaskContext> {
    /**
     * Built in initialize from the job id, the local node name, the first target id and the
     * timeout; every worker's tap and exchange operator share it.
     */
    private TransferInfo executionContext;

    private DiscoveryNode[] targetNodes;

    /**
     * Size in bytes of the random packet built in prepare; only whole 8-byte groups become values.
     * It also sizes the ExchangeSink.
     */
    private int packetSize;
    /**
     * Number of workers started in execute; each one sends all prepared containers, so the data
     * sent is packetCount times the packet.
     */
    private int packetCount;
    /**
     * Passed only to the ExchangeSink.
     */
    private int threadCount;
    /**
     * Only the first field is used as the partition key, and it must map to an UnsignedLongVector
     * because createContainers casts vector 0 to that type.
     */
    private PhysicalField[] schema;
    private ExchangeSink sink;

    public HashPartitionBenchmarkTask (String jobId) {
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
        // getTargetIds()[0] needs at least one target id, and the setters must already have run
        // because the sink below reads threadCount, packetSize and targetNodes.
        executionContext = new TransferInfo(getJobId(), taskContext.clusterService.getNodeName(), getTargetIds()[0], getTimeout());
        BufferAllocator jobAllocator = taskContext.bufferAllocatorService.getJobBuffers(getJobId()).getAllocator();
        sink = new ExchangeSink(getTransportService(), getSettings(), jobAllocator,
            getThreadPool(), threadCount, packetSize, targetNodes.length);
    }

    @Override
    public void close() {
        try {
            // The sink is closed first, and the finally still releases the parent's resources if
            // that close throws.
            sink.close();
        } finally {
            super.close();
        }
    }

    @Override
    protected ParallelTaskRunnable createRunnable() {
        return new ParallelTaskRunnable(getTaskReport(), getExecutor()) {
            // Source batches read by every worker; this runnable owns them and closes them in
            // cleanup.
            private RecordBatch[] containers;
            @Override
            protected void prepare() {
                byte[] packet = new byte[packetSize];
                // One packet is generated per run, so every worker sends identical data.
                ThreadLocalRandom.current().nextBytes(packet);
                containers = createContainers(packet);
            }

            private RecordBatch[] createContainers(byte[] packet) {
                Schema schema = new Schema(() -> Arrays.stream(HashPartitionBenchmarkTask.this.schema)
                    .map(field -> field.toField((byte) 1)).iterator());
                // Integer division: a 1003-byte packet gives 125 values, and the last 3 bytes are
                // never read.
                long totalNumValues = packet.length / 8;
                int batchSize = PipelineFactory.BATCH_SIZE.get(HashPartitionBenchmarkTask.this.getClusterService().state().metadata().settings());
                // The packet is split into containers of at most batchSize values each
                RecordBatch[] containers = new RecordBatch[(int) Math.ceil((double) totalNumValues / batchSize)];
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet));
                for (int i = 0; i < containers.length; i++) {
                    // Every container is allocated for a full batchSize, even the last one when it
                    // holds fewer values.
                    RecordBatch vectorContainer = new RecordBatch(HashPartitionBenchmarkTask.this.getJobBuffers().getAllocator(), schema, batchSize);
                    try {
                        UnsignedLongVector vector = (UnsignedLongVector) vectorContainer.getVector(0);
                        UnsignedLongWriter writer = new UnsignedLongWriter(vector);
                        UInt8Holder holder = new UInt8Holder();
                        // The bound shrinks only for the last container: for i = 2 with 125 values
                        // and batchSize 50 it is min(50, 25) = 25. The long cast keeps i *
                        // batchSize from overflowing int.
                        for (int j = 0; j < Math.min(batchSize, totalNumValues - (long) i * batchSize); j++) {
                            holder.value = inputStream.readLong();
                            writer.write(holder);
                        }
                        writer.finish();
                        vectorContainer.seal();
                        containers[i] = vectorContainer;
                    } catch (Throwable t) {
                        vectorContainer.close();
                        IOUtils.closeWhileHandlingException(containers);
                        throw new ElasticsearchException("Failed to create the vector container", t);
                    }
                }
                return containers;
            }

            @Override
            protected void execute() {
                try {
                    // One future per worker, each worker replaying the whole set of containers.
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        HashPartitionWorker worker = new HashPartitionWorker(schema, containers, sink, HashPartitionBenchmarkTask.this.getJobBuffers().getAllocator(), executionContext, targetNodes,
                            ((HashPartitionReport)report).markStart());
                        completableFutures[i] = AsyncTasks.runAsync(HashPartitionBenchmarkTask.this, worker, HashPartitionBenchmarkTask.this.getExecutor());
                    }
                    // The sink is finished once all workers have completed, whether they succeeded
                    // or failed. join blocks until that finish has run, then throws if any worker
                    // failed.
                    CompletableFuture.allOf(completableFutures)
                        .whenCompleteAsync((unused, throwable) -> sink.finish(), HashPartitionBenchmarkTask.this.getThreadPool().executor("same")).join();
                } catch (Throwable t) {
                    // join wraps failures, so the cause is unwrapped. A JobTaskException passes
                    // through unchanged, and anything else is wrapped with this task's job and
                    // task ids.
                    Throwable cause = ErrorClassifier.unwrap(t);
                    if (cause instanceof JobTaskException) {
                        throw (JobTaskException) cause;
                    }
                    throw new JobTaskException(HashPartitionBenchmarkTask.this.getJobId(), HashPartitionBenchmarkTask.this.getTaskId(), "Failed to execute the task.", cause);
                }
            }

            @Override
            protected void cleanup() {
                try {
                    // Releases the shared source containers, and the finally runs the parent
                    // cleanup even if that close fails.
                    IOUtils.closeWhileHandlingException(containers);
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
        return new HashPartitionReport();
    }

    @Override
    protected TaskReport createReport() {
        // The normal and the timed-out report are both a HashPartitionReport, which the cast in
        // execute depends on.
        return createTimedOutReport();
    }

    @Override
    protected TaskRunner createTaskRunner() {
        return createRunnable();
    }

    /**
     * Runs one pass of all shared containers through tap, partitioning operator, exchange operator
     * and report operator into the shared sink.
     */
    private static class HashPartitionWorker implements Runnable {
        private final Field field;
        private final Tap pipeline;

        private final ExchangeSink sink;

        private final TransferInfo executionContext;

        private final DiscoveryNode[] targetNodes;

        private final HashPartitionWorkerReport report;

        HashPartitionWorker(PhysicalField[] schema, RecordBatch[] containers, ExchangeSink sink,
                     BufferAllocator bufferAllocator, TransferInfo executionContext,
                            DiscoveryNode[] targetNodes,
                     HashPartitionWorkerReport report) {
            // The partition key is the first schema field, converted the same way as in
            // createContainers.
            this.field = schema[0].toField((byte) 1);
            this.sink = sink;
            this.executionContext = executionContext;
            this.targetNodes = targetNodes;
            this.report = report;
            this.pipeline = new AbstractTap(executionContext, SchemaConverter.convert(schema), bufferAllocator) {
                @Override
                protected String getName() {
                    return "hash_partition_pipeline_benchmark_tap";
                }

                @Override
                protected void produce() {
                    for (RecordBatch container : containers) {
                        // Each container is borrowed for the target nodes, and the borrowed one is
                        // closed once the consumer returns. The shared original stays open for the
                        // other workers.
                        try (RecordBatch borrowedContainer = container.borrow(targetNodes)) {
                            consumer.accept(new ContainerBatch(borrowedContainer));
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
                // Splits rows into targetNodes.length partitions by hashing the key field; the
                // exchange operator gets the node ids in targetNodes order.
                HashPartitioningOperator operator = new HashPartitioningOperator(field, targetNodes.length);
                HashPartitionExchangeOperator partitionExchange = new HashPartitionExchangeOperator(executionContext, field,
                    Arrays.stream(targetNodes).map(DiscoveryNode::getId).toArray(String[]::new));
                ReportOperator reportOperator = new ReportOperator(report);
                PipelineBuilder pipelineBuilder = new PipelineBuilder();
                pipelineBuilder.setTap(pipeline);
                pipelineBuilder.addOperator(operator);
                pipelineBuilder.addOperator(partitionExchange);
                pipelineBuilder.addOperator(reportOperator);
                pipelineBuilder.setSink(sink);
                // Timing starts after the operators are created, so it covers only the build and
                // the run of the pipeline.
                report.markStart();
                pipelineBuilder.build().run();
            } catch (Exception e) {
                report.setError(e);
                report.markStop();
                throw e;
            }
            report.markStop();
        }
    }

    /**
     * Sums the per-worker reports. The list is synchronized because execute adds to it while
     * earlier workers are already running.
     */
    public static class HashPartitionReport extends TimedOutTaskReport {
        protected final List<HashPartitionWorkerReport> workerReports;

        public HashPartitionReport() {
            workerReports = Collections.synchronizedList(new ArrayList<>());
        }

        /**
         * Reads the parent's fields first, then the worker reports, in the same order writeTo
         * writes them.
         */
        public HashPartitionReport(StreamInput in) throws IOException {
            super(in);
            workerReports = Collections.synchronizedList(new ArrayList<>());
            workerReports.addAll(in.readCollectionAsList(HashPartitionWorkerReport::new));
        }

        public HashPartitionWorkerReport markStart() {
            HashPartitionWorkerReport workerReport = new HashPartitionWorkerReport();
            workerReports.add(workerReport);
            return workerReport;
        }

        @Override
        public int getNumNodes() {
            // Returns -1; the set of nodes is exposed by getNodes instead.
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
         * Union of the nodes recorded by each worker; the set removes duplicates.
         */
        public Set<DiscoveryNode> getNodes() {
            return workerReports.isEmpty()?Collections.emptySet():workerReports.stream()
                .flatMap(workerReport -> workerReport.nodes.stream()).collect(Collectors.toSet());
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
     * Metrics for one worker, plus the nodes it reached and its failure if any.
     */
    public static class HashPartitionWorkerReport extends TaskMetrics {
        private final Set<DiscoveryNode> nodes;
        private Exception error;

        public HashPartitionWorkerReport() {
            this.nodes = new HashSet<>();
        }

        public HashPartitionWorkerReport(StreamInput in) throws IOException {
            super(in);
            nodes = in.readCollectionAsSet(DiscoveryNode::new);
            // Fields are read in the order writeTo writes them: metrics, nodes, then the error.
            error = in.readException();
        }

        public void addNode(DiscoveryNode node) {
            this.nodes.add(node);
        }

        public void setError(Exception e) {
            this.error = e;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(nodes);
            // error stays null unless the worker failed.
            out.writeException(error);
        }
    }
}
