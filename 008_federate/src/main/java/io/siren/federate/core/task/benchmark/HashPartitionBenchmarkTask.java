/*
 * Benchmarks hash-partitioned uploads from one node to a set of target nodes. open builds the task
 * context and one HashPartitionSink that all workers share, sized by threadCount, packetSize and
 * the number of target nodes. prepare turns packetSize random bytes into long values and spreads
 * them over containers of the cluster's join batch size. run starts packetCount
 * HashPartitionWorkers, and each one pushes every container through hash partitioning, an exchange
 * to the target node ids and data-out reporting into the sink. Once every worker has finished, the
 * sink is flushed, and the per-worker reports are summed into an upload count, size and
 * throughput.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.concurrent.TaskExecutors;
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
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchImpl;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.exec.PipelineBuilder;
import io.siren.federate.core.task.exec.Tap;
import io.siren.federate.core.task.exec.join.AbstractJoinTap;
import io.siren.federate.core.task.exec.join.PipelineSchemas;
import io.siren.federate.core.task.exec.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.exec.operator.HashPartitioningOperator;
import io.siren.federate.core.task.exec.operator.ReportDataOutOperator;
import io.siren.federate.core.task.exec.upload.HashPartitionSink;
import io.siren.federate.core.util.ExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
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
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * All setters must be called before open, because open reads threadCount, packetSize and
 * targetNodes.length to size the sink.
 */
public class HashPartitionBenchmarkTask extends CancellableTask2<TaskServices> {

    /**
     * Built in open and passed to every worker, so all pipelines share one job id, node name, data
     * output and cancellation token.
     */
    private TaskContext taskExecutionContext;

    /**
     * The array length sets the number of hash partitions, and the array order sets which node id
     * each partition maps to.
     */
    private DiscoveryNode[] targetNodes;
    /**
     * Bytes of random data to generate; only whole 8-byte groups become values.
     */
    private int packetSize;
    /**
     * Number of HashPartitionWorker runs started by run; each run sends the full data set again.
     */
    private int packetCount;
    private int threadCount;
    /**
     * Only the first field is used: it is the partition key and the column filled with random
     * longs.
     */
    private ProjectField[] schema;
    /**
     * One sink shared by every worker; it is flushed once after all workers complete and closed in
     * close.
     */
    private HashPartitionSink sink;

    public HashPartitionBenchmarkTask(String jobId) {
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
        taskExecutionContext =
            new TaskContext(
                getJobId(),
                taskContext.clusterService.getNodeName(),
                getDataOutput(),
                getCancellationToken()
            );
        // The sink allocates from the job's allocator, while the generated containers use the
        // service allocator.
        BufferAllocator jobAllocator = taskContext.bufferAllocatorService.getJobManager(getJobId()).getAllocator();
        sink = new HashPartitionSink(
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
        // The sink is closed first, and super.close runs in finally so it still happens if closing
        // the sink throws.
        try {
            sink.close();
        } finally {
            super.close();
        }
    }

    @Override
    protected ExecutionWorker createWorker() {
        return new ExecutionWorker(getTaskReport(), getExecutor()) {
            // Filled in prepare, read by every worker during run and released in onFinished.
            private VectorContainer[] containers;

            @Override
            protected void prepare() {
                // Content is random, so the partition each value falls into is unpredictable but
                // spread across partitions.
                byte[] bytes = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(bytes);
                containers = createContainers(bytes);
            }

            private VectorContainer[] createContainers(byte[] bytes) {
                Schema rowSchema = new Schema(() -> Arrays.stream(schema)
                    .map(field -> field.toArrowField((byte) 1))
                    .iterator());
                // Bytes beyond the last full long are ignored, e.g. a packetSize of 20 gives 2
                // values.
                long totalNumValues = bytes.length / Long.BYTES;
                int batchSize = JoinPipelineFactory.BATCH_SIZE_SETTING
                    .get(getServices().clusterService.state().metadata().settings());
                // Rounds up so a partial final batch gets its own container, e.g. 2500 values with
                // a batch size of 1024 give 3 containers; 0 values give none.
                VectorContainer[] containers = new VectorContainer[
                    (int) Math.ceil((double) totalNumValues / batchSize)];
                VectorContainer vectorContainer;
                // One stream is shared by all containers, so each readLong continues where the
                // previous container stopped.
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                for (int containerIndex = 0; containerIndex < containers.length; containerIndex++) {
                    vectorContainer = new VectorContainer(getBufferAllocatorService().getAllocator(), rowSchema, batchSize);
                    try {
                        LongVector vector = (LongVector) vectorContainer.getVector(0);
                        UnsafeUInt8Writer writer = new UnsafeUInt8Writer(vector);
                        UInt8Holder holder = new UInt8Holder();
                        // the last batch only holds the remaining values
                        long remainingValues = totalNumValues - (long) containerIndex * batchSize;
                        // For the third of those containers, remainingValues is 2500 - 2 * 1024 =
                        // 452, so it holds 452 rows instead of 1024.
                        for (int valueIndex = 0; valueIndex < Math.min(batchSize, remainingValues); valueIndex++) {
                            holder.value = inputStream.readLong();
                            writer.writeUInt8(holder);
                        }
                        writer.finish();
                        // Must follow writer.finish so the container's row count matches the
                        // values actually written.
                        vectorContainer.updateRowCount();
                        containers[containerIndex] = vectorContainer;
                    } catch (Throwable t) {
                        vectorContainer.close();
                        IOUtils.closeWhileHandlingException(containers);
                        throw new ElasticsearchException("Failed to create the vector container", t);
                    }
                }
                return containers;
            }

            @Override
            protected void run() {
                try {
                    HashPartitionWorker worker;
                    CompletableFuture<Void>[] completableFutures = new CompletableFuture[packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        // Each worker gets its own report appended to the task report; the cast
                        // relies on createReport returning a HashPartitionReport.
                        worker = new HashPartitionWorker(
                            schema,
                            containers,
                            sink,
                            getBufferAllocatorService().getAllocator(),
                            taskExecutionContext,
                            targetNodes,
                            ((HashPartitionReport) report).addWorkerReport()
                        );
                        completableFutures[i] = TaskExecutors.runAsync(
                            HashPartitionBenchmarkTask.this,
                            worker,
                            getExecutor()
                        );
                    }
                    // The flush runs on the completing thread once every future is done, whether
                    // they succeeded or failed; join then rethrows any worker failure wrapped in a
                    // completion exception.
                    CompletableFuture.allOf(completableFutures)
                        .whenCompleteAsync((unused, throwable) -> sink.flush(), EsExecutors.DIRECT_EXECUTOR_SERVICE)
                        .join();
                } catch (Throwable t) {
                    // Strips the completion wrapper so a worker's TaskException surfaces
                    // unchanged, while any other cause is wrapped with this job's id and type.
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
                    // Null when prepare did not complete, so there is nothing to release.
                    if (containers != null) {
                        IOUtils.closeWhileHandlingException(containers);
                    }
                } finally {
                    // In finally so the base cleanup runs even if closing the containers throws.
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
        // run casts the report to HashPartitionReport, so this type must stay in step with it.
        return new HashPartitionReport();
    }

    @Override
    protected TaskRunner createExecutor() {
        return createWorker();
    }

    /**
     * Runs one pass of the benchmark pipeline over the shared containers and records its timing,
     * output and failure in its own worker report.
     */
    private static class HashPartitionWorker implements Runnable {

        private final Field field;
        private final Tap pipeline;
        private final HashPartitionSink sink;
        private final TaskContext taskExecutionContext;
        private final DiscoveryNode[] targetNodes;
        private final HashPartitionWorkerReport taskWorkerReport;

        HashPartitionWorker(ProjectField[] schema,
                            VectorContainer[] containers,
                            HashPartitionSink sink,
                            BufferAllocator bufferAllocator,
                            TaskContext taskExecutionContext,
                            DiscoveryNode[] targetNodes,
                            HashPartitionWorkerReport taskWorkerReport) {
            // Derived from the first schema field only, matching the column filled in
            // createContainers.
            this.field = schema[0].toArrowField((byte) 1);
            this.sink = sink;
            this.taskExecutionContext = taskExecutionContext;
            this.targetNodes = targetNodes;
            this.taskWorkerReport = taskWorkerReport;
            // The tap is the pipeline's source; it produces batches from the prepared containers
            // rather than from upstream input.
            this.pipeline = new AbstractJoinTap(
                taskExecutionContext,
                PipelineSchemas.TapSchema.of(schema),
                bufferAllocator
            ) {
                @Override
                protected String name() {
                    return "hash_partition_pipeline_benchmark_tap";
                }

                @Override
                protected void handleBatch(Batch batch) {
                }

                @Override
                protected void doStart() {
                    for (VectorContainer container : containers) {
                        // Each container is split with the tap's allocator and closed by
                        // try-with-resources as soon as downstream.accept returns, so downstream
                        // must be done with it by then.
                        try (VectorContainer splitted = container.splitNew(allocator)) {
                            downstream.accept(new BatchImpl(splitted));
                        }
                    }
                }

            };
        }

        @Override
        public void run() {
            try {
                // Assigns each row a partition out of targetNodes.length, based on the key field.
                HashPartitioningOperator hashPartitioningOperator =
                    new HashPartitioningOperator(
                        field,
                        targetNodes.length
                    );

                // Partition numbers are matched to node ids in the order of targetNodes.
                HashPartitionExchangeOperator hashPartitionExchangeOperator =
                    new HashPartitionExchangeOperator(
                        taskExecutionContext,
                        field,
                        Arrays.stream(targetNodes)
                            .map(DiscoveryNode::getId)
                            .toArray(String[]::new)
                    );
                ReportDataOutOperator reportOperator = new ReportDataOutOperator(taskWorkerReport);
                PipelineBuilder builder = new PipelineBuilder();
                builder.setTap(pipeline);
                builder.addOperator(hashPartitioningOperator);
                builder.addOperator(hashPartitionExchangeOperator);
                builder.addOperator(reportOperator);
                builder.setSink(sink);
                // Marked just before the pipeline runs, so setup time is excluded from the
                // measured duration.
                taskWorkerReport.markStart();
                builder.build().run();
            } catch (Exception e) {
                taskWorkerReport.setException(e);
                taskWorkerReport.markStop();
                throw e;
            }
            taskWorkerReport.markStop();
        }

    }

    /**
     * Collects one worker report per started worker and derives the task totals from them.
     */
    public static class HashPartitionReport extends TimeoutTaskReport {

        /**
         * Copy-on-write because run keeps adding reports while earlier workers are already running
         * and their totals may be read.
         */
        protected final List<HashPartitionWorkerReport> workerReports;

        public HashPartitionReport() {
            this.workerReports = new CopyOnWriteArrayList<>();
        }

        /**
         * Reads the base fields and then the worker list, in the same order writeTo writes them.
         */
        public HashPartitionReport(final StreamInput in) throws IOException {
            super(in);
            this.workerReports = new CopyOnWriteArrayList<>();
            this.workerReports.addAll(in.readCollectionAsList(HashPartitionWorkerReport::new));
        }

        public HashPartitionWorkerReport addWorkerReport() {
            HashPartitionWorkerReport taskWorkerReport = new HashPartitionWorkerReport();
            workerReports.add(taskWorkerReport);
            return taskWorkerReport;
        }

        @Override
        public int getDataInCount() {
            // This benchmark generates its own data, so no input is counted; -1 marks the input
            // metrics as not tracked.
            return -1;
        }

        @Override
        public long getDataInSize() {
            return -1;
        }

        @Override
        public int getDataOutCount() {
            // Sums the data-out counts of all workers; with no workers it is 0.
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

        public Set<DiscoveryNode> getNodes() {
            // Merges every worker's node set, so a node reported by several workers appears once.
            return workerReports.isEmpty() ? Collections.emptySet() : workerReports.stream()
                .flatMap(workerReport -> workerReport.nodes.stream())
                .collect(Collectors.toSet());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workerReports);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // The summary object is written before the base report fields; throughput uses the
            // summed output size and the task's elapsed milliseconds.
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
     * Metrics for one worker plus the nodes it reached and the exception it hit, if any.
     */
    public static class HashPartitionWorkerReport extends TaskMetrics {

        private final Set<DiscoveryNode> nodes;
        private Exception exception;

        public HashPartitionWorkerReport() {
            this.nodes = new HashSet<>();
        }

        /**
         * Reads nodes and then the exception, in the same order writeTo writes them.
         */
        public HashPartitionWorkerReport(StreamInput in) throws IOException {
            super(in);
            this.nodes = in.readCollectionAsSet(DiscoveryNode::new);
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
            // The exception is null for a worker that succeeded, and writeException encodes that
            // case so readException reads it back as null.
            out.writeException(exception);
        }

    }

}
