/*
 * Benchmarks shuffling across a set of target nodes. A random byte packet becomes a single-column
 * batch of 8-byte unsigned values, which is hash-partitioned across the target nodes into output
 * packets. Those packets are then pushed through one shared PacketSink by packetCount concurrent
 * workers. The setters must run before initialize, which reads threadCount, packetSize and the
 * target node count to build the sink, and builds the transfer channel from the first output. The
 * runner builds the packets in runTask, sends them in onComplete and closes them in cleanupQueue,
 * while each worker records metrics in its own ShuffleWorkerReport held by the task's
 * ShuffleReport.
 */
package io.siren.federate.core.benchmark;

import io.siren.federate.core.async.AsyncTasks;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.BatchImpl;
import io.siren.federate.core.task.exec.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.exec.operator.HashPartitioningOperator;
import io.siren.federate.core.task.exec.operator.ReportOperator;
import io.siren.federate.core.task.exec.sink.PacketSink;
import io.siren.federate.core.io.batch.OutputPacket;
import io.siren.federate.core.io.batch.RecordBatch;
import io.siren.federate.core.io.batch.Schema;
import io.siren.federate.core.io.batch.writer.UInt8VectorWriter;
import io.siren.federate.core.io.vector.UInt8ColumnVector;
import io.siren.federate.core.planner.physical.PhysicalField;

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

/**
 * Generic component for shuffling data packets to the existing nodes
 */
public class ShuffleTask extends AbstractTask<TaskContext> {

    /**
     * Transfer channel handed to the exchange operator, built in initialize from the job id, the
     * local node name, the first output and the transfer settings.
     */
    private TransferInfo nodeChannel;
    /**
     * The count of these nodes fixes both the number of hash partitions and the sink's fan-out.
     */
    private DiscoveryNode[] targetNodes;
    /**
     * Bytes of random data generated per run; divided by 8 to give the batch's row count.
     */
    private int packetSize;
    /**
     * Number of ShuffleWorkers started, and each one sends the full list of partitioned packets.
     */
    private int packetCount;
    private int threadCount;
    /**
     * Every field goes into the batch schema, but only the first one drives partitioning and
     * receives data.
     */
    private PhysicalField[] schema;
    /**
     * Created in initialize and owned by the task; shared by all workers and closed in close().
     */
    private PacketSink sink;

    public ShuffleTask(final String requestId) {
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

    public void setSchema(final PhysicalField[] schema) {
        this.schema = schema;
    }

    @Override
    public void initialize(final TaskContext context) {
        super.initialize(context);
        this.nodeChannel = new TransferInfo(getJobId(), context.clusterService.getNodeName(), getOutputs()[0], getTransferSettings());

        final BufferAllocator jobAllocator = context.bufferAllocatorService.getJobMemory(getJobId()).getAllocator();
        // Reads targetNodes.length, so setTargetNodes must be called before initialize.
        this.sink = new PacketSink(getTransportService(), getClusterService(), jobAllocator, getThreadPool(), threadCount, packetSize, targetNodes.length);
    }

    @Override
    public void close() {
        // The finally block makes the parent close run even when closing the sink throws.
        try {

            this.sink.close();
        } finally {
            super.close();
        }
    }

    @Override
    public ShuffleReport getTimedOutReport() {
        // The cast holds because createTimedOutReport returns a ShuffleReport.
        return (ShuffleReport) super.getTimedOutReport();
    }

    @Override
    protected ParallelTaskRunnable createParallelRunnable() {
        return new ParallelTaskRunnable(getTimedOutReport(), getExecutionContext()) {
            // Packets produced in runTask, read by every worker in onComplete and closed in
            // cleanupQueue.
            private List<OutputPacket> dataOutputs;

            @Override
            protected void runTask() {
                this.dataOutputs = createDataOutputs();
            }

            private List<OutputPacket> createDataOutputs() {
                List<OutputPacket> dataOutputs = new ArrayList<>();
                // A single random packet whose bytes become the values of the batch.
                byte[] packet = new byte[packetSize];
                ThreadLocalRandom.current().nextBytes(packet);
                RecordBatch vectorContainer = createVectorContainer(packet);

                // Partitions rows by hash of the first schema field into one partition per target
                // node; the exchange operator is given the node ids in targetNodes order.
                final HashPartitioningOperator nodeInputOperator =
                        new HashPartitioningOperator(schema[0].toField((byte) 1), targetNodes.length);
                final HashPartitionExchangeOperator nodeOutputOperator =
                        new HashPartitionExchangeOperator(nodeChannel, schema[0].toField((byte) 1),
                                Arrays.stream(targetNodes).map(n->n.getId()).toArray(String[]::new));
                nodeInputOperator.setNext(nodeOutputOperator);
                // Every packet the exchange emits is appended to dataOutputs through this
                // consumer, the only place the list is filled.
                nodeOutputOperator.setConsumer(dataOutput->dataOutputs.add((OutputPacket) dataOutput));
                // The batch goes through the chain once, and each resulting partition reaches the
                // consumer above.
                nodeInputOperator.process(new BatchImpl(vectorContainer));

                return dataOutputs;
            }

            private RecordBatch createVectorContainer(byte[] packet) {
                // Vector 0 is cast to UInt8ColumnVector below, so the first field must be an
                // unsigned 8-byte type.
                final Schema scanSchema = new Schema(()->Arrays.stream(schema).map(f -> f.toField((byte) 1)).iterator());
                // one 8-byte value per row
                final RecordBatch vectorContainer =
                        new RecordBatch(ShuffleTask.this.getJobMemory().getAllocator(), scanSchema, packet.length / 8);
                try {
                    final UInt8ColumnVector vector = (UInt8ColumnVector) vectorContainer.getVector(0);

                    final UInt8VectorWriter writer = new UInt8VectorWriter(vector);
                    final UInt8Holder holder = new UInt8Holder();
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet));

                    // Reads big-endian longs; bytes past the last multiple of 8 are ignored, e.g.
                    // packetSize 1030 gives 128 rows and drops 6 bytes, and packetSize below 8
                    // gives an empty batch.
                    for (int i = 0; i < packet.length / 8; i++) {
                        holder.value = inputStream.readLong();
                        writer.write(holder);
                    }
                    writer.finish();
                    vectorContainer.seal();
                } catch (Throwable t) {
                    // Any failure, including one from finish or seal, closes the batch before
                    // rethrowing, since the caller never receives it to close.
                    vectorContainer.close();
                    throw new ElasticsearchException("Failed to create the vector container", t);
                }

                return vectorContainer;
            }

            @Override
            protected void onComplete() {
                try {
                    // One future per worker; e.g. packetCount 4 with 3 packets in dataOutputs
                    // gives 12 sends into the sink.
                    final CompletableFuture<Void>[] completableFutures =
                            new CompletableFuture[ShuffleTask.this.packetCount];
                    for (int i = 0; i < packetCount; i++) {
                        // Each worker report is created and registered here, on the calling
                        // thread, before its worker starts.
                        final ShuffleWorker worker = new ShuffleWorker(dataOutputs,
                                sink,
                                ((ShuffleReport) report).createWorkerReport());

                        final CompletableFuture<Void> followUp =
                                AsyncTasks.runAsync(ShuffleTask.this, worker, ShuffleTask.this.getExecutionContext());
                        completableFutures[i] = followUp;
                    }

                    // allOf completes once every worker has finished, successfully or not; the
                    // flush runs either way, and join then rethrows any worker failure wrapped in
                    // a CompletionException, which reaches the catch block below.
                    CompletableFuture.allOf(completableFutures)
                            .whenCompleteAsync((x, error) -> {
                                        sink.flush();
                                    },
                                    ShuffleTask.this.getThreadPool().executor("same")).join();
                } catch (Throwable t) {
                    // A JobTaskException found after unwrapping is rethrown unchanged, and
                    // anything else is wrapped in one carrying this task's job and task ids.
                    final Throwable cause = ErrorClassifier.unwrap(t);
                    if (cause instanceof JobTaskException) {
                        throw (JobTaskException) cause;
                    }
                    throw new JobTaskException(ShuffleTask.this.getJobId(), ShuffleTask.this.getTaskId(),
                            "Failed to execute the task.", cause);
                }
            }

            @Override
            protected void cleanupQueue() {
                try {
                    // Closes every packet even if one close throws, then always runs the parent
                    // cleanup.
                    IOUtils.closeWhileHandlingException(dataOutputs);
                } finally {
                    super.cleanupQueue();
                }
            }
        };
    }

    @Override
    protected TaskListener createTaskWrapper(final TaskReport taskReport) {
        return new TaskListener(taskReport) {
        };
    }

    @Override
    protected TimedOutTaskReport createTimedOutReport() {
        // Both the timed-out report and the regular report are ShuffleReports, and getReport
        // returns the timed-out one, so the worker reports appear wherever the report is read.
        return new ShuffleReport();
    }

    @Override
    protected TaskReport createReport() {
        return createTimedOutReport();
    }

    @Override
    protected TaskRunner createTaskRunner() {
        return createParallelRunnable();
    }

    @Override
    public TaskReport getReport() {
        return getTimedOutReport();
    }

    /**
     * Pushes every packet of the shared list through a ReportOperator into the shared sink, so its
     * report reflects what this worker sent.
     */
    private static class ShuffleWorker implements Runnable {
        private final List<OutputPacket> dataOutputs;
        private final PacketSink sink;
        private final ShuffleWorkerReport taskWorkerReport;

        ShuffleWorker(
                final List<OutputPacket> dataOutputs,
                final PacketSink sink,
                final ShuffleWorkerReport taskWorkerReport) {
            this.dataOutputs = dataOutputs;
            this.sink = sink;
            this.taskWorkerReport = taskWorkerReport;
        }

        @Override
        public void run() {
            try {
                final ReportOperator reportOperator =
                        new ReportOperator(taskWorkerReport);
                reportOperator.setNext(sink);
                // Timing starts once the operator chain is built and stops in finally, so failed
                // runs still get a stop time.
                taskWorkerReport.markStart();
                for (OutputPacket dataOutput : dataOutputs) {
                    reportOperator.process(dataOutput);
                }
            } catch (Exception e) {
                // The exception is kept on the report for serialization and also rethrown to the
                // caller.
                taskWorkerReport.setException(e);
                throw e;
            } finally {
                taskWorkerReport.markStop();
            }
        }
    }

    public static class ShuffleReport extends TimedOutTaskReport {
        /**
         * One entry per worker, in creation order; wrapped as a synchronized list so each add and
         * get is synchronized.
         */
        protected final List<ShuffleWorkerReport> workerReports = Collections.synchronizedList(new ArrayList<>());

        public ShuffleReport() {
        }

        public ShuffleReport(final StreamInput in) throws IOException {
            super(in);
            // Reads the worker reports after the base fields, the same order writeTo uses.
            workerReports.addAll(in.readCollectionAsList(ShuffleWorkerReport::new));
        }

        public ShuffleWorkerReport createWorkerReport() {
            ShuffleWorkerReport taskWorkerReport = new ShuffleWorkerReport();
            this.workerReports.add(taskWorkerReport);
            return taskWorkerReport;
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
            // Sums the data-out counts of all worker reports; toXContent emits this as
            // upload_count.
            return workerReports.isEmpty() ? 0 :
                    workerReports.stream().mapToInt(TaskMetrics::getDataOutCount).sum();
        }

        @Override
        public long getTotalTimeMillis() {
            return workerReports.isEmpty() ? 0 :
                    workerReports.stream().mapToLong(TaskMetrics::getDataOutSize).sum();
        }

        /**
         * Union of the nodes recorded by all workers, so a node seen by several workers appears
         * once.
         */
        public Set<DiscoveryNode> collectNodes() {
            return workerReports.isEmpty() ? Collections.emptySet() :
                    workerReports.stream()
                            .flatMap(workerReport -> workerReport.nodes.stream())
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
            // The summary object is written before the base report fields; upload_size and
            // throughput both come from the summed data-out size, and throughput also uses the
            // task's took time.
            builder.startObject("summary");
            builder.field("upload_count", getShardCount());
            ReportFormatter.writeSize(builder, "upload_size", getTotalTimeMillis());
            builder.field("throughput", ReportFormatter.formatThroughput(getTotalTimeMillis(), getTookInMillis()));
            builder.endObject();
            super.toXContent(builder, params);

            return builder;
        }
    }

    public static class ShuffleWorkerReport extends TaskMetrics {
        private final Set<DiscoveryNode> nodes;
        private Exception exception;

        public ShuffleWorkerReport() {
            this.nodes = new HashSet<>();
        }

        /**
         * Field order must match writeTo: base metrics, then the node set, then the exception.
         */
        public ShuffleWorkerReport(StreamInput in) throws IOException {
            super(in);
            nodes = in.readCollectionAsSet(DiscoveryNode::new);
            exception = in.readException();
        }

        public void addNode(DiscoveryNode node) {
            nodes.add(node);
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(nodes);
            out.writeException(exception);
        }

    }
}
