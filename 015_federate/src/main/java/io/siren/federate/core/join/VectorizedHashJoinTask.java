/*
 * Runs a partitioned hash join. Setup maps each shard to its node, reads the partition count and
 * batch size from settings, and creates the PartitionSender used to ship results. The worker first
 * computes a key histogram for every input batch of both sides in parallel. It then turns the
 * histograms into per-partition slices and starts one subclass-built worker for each partition
 * that has rows on both sides. Once all partition workers finish, the sender is flushed if the
 * task is no longer alive. JoinReport collects per-worker build and probe times plus the
 * partitioning time, and teardown closes the sender.
 */
package io.siren.federate.core.join;

import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.async.AsyncTasks;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.task.AbstractTask.TaskStatus;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.PipelineFactory;
import io.siren.federate.core.task.pipeline.exchange.PartitionSender;
import io.siren.federate.core.io.batch.RecordBatch;
import io.siren.federate.core.io.tuple.input.CollectionInput;
import io.siren.federate.core.io.tuple.input.PartitionedTupleSet;
import io.siren.federate.core.io.tuple.input.TupleSet;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.io.vector.SelectionVector;
import io.siren.federate.core.io.vector.VectorPartitioner;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.vector.VectorTypeRegistration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.arrow.vector.types.pojo.Field;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class VectorizedHashJoinTask extends JoinTaskBase  {

    /**
     * The default is allocated processors minus one, never below 1: 8 processors give 7, 1
     * processor gives 1. Values below 1 are rejected when parsed, and the setting can change
     * dynamically.
     */
    private static final String PARTITIONS_SETTING_KEY = "siren.io.pipeline.hash.partitions_per_node";

    /**
     * Defines the number of partitions used during a local hash join operation.
     */
    public static final Setting<Integer> PARTITIONS_PER_NODE_SETTING = new Setting<>(
        PARTITIONS_SETTING_KEY,
        s -> Integer.toString(Math.max(EsExecutors.allocatedProcessors(s) - 1, 1)),
        s -> Setting.parseInt(s, 1, PARTITIONS_SETTING_KEY),
        Setting.Property.NodeScope, Setting.Property.Dynamic
    );

    // Input shard nodes
    protected final Map<String, String> shardNodes = new HashMap<>();

    /**
     * Built in setup with the local node name as source and the task's output buffer id.
     */
    protected TransferInfo hashExchange;
    /**
     * Created in setup, flushed by the worker and closed in teardown.
     */
    protected PartitionSender partitionSender;

    protected int batchSize;

    /**
     * Sizes the histograms and the partition slice arrays, and bounds how many partition workers
     * can start.
     */
    protected int partitionCount;

    public VectorizedHashJoinTask(String jobId) {
        super(jobId);
    }

    @Override
    public void setup(TaskContext taskContext) {
        // Called first so the base logger and context are set before the rest of setup uses them.
        super.setup(taskContext);
        
        String sourceId = taskContext.clusterService.getNodeName();
        hashExchange = new TransferInfo(getJobId(), sourceId, outputBuffer(), getTaskStatus());

        // Missing shard targets stop setup with an ElasticsearchException.
        Collection<ContextIds.SearchShardTarget2> searchShardTargets = getSearchShardTargets().getTargets()
            .orElseThrow(() -> new ElasticsearchException("Target search shards are missing"));

        // Keys are the shard id's hash code as a string. With assertions on, a second shard
        // mapping to an existing key trips the assert; otherwise put keeps the later node.
        for (ContextIds.SearchShardTarget2 searchShardTarget : searchShardTargets) {
            // We can use the shard hashcode to shuffle data between nodes
            String prevNodeId = shardNodes.put(
                Integer.toString(searchShardTarget.getShardId().hashCode()),
                searchShardTarget.getNodeId()
            );
            assert prevNodeId == null : String.format(
                "Shard %s is already associated with the node %s, but an attempt to replace with %s was made",
                searchShardTarget.getShardId(), prevNodeId, searchShardTarget.getNodeId()
            );
        }
        // Setup fails when the target collection yields no shards at all.
        if (shardNodes.isEmpty()) {
            throw new IllegalStateException("No node found for shards " + searchShardTargets);
        }

        // For each setting, the cluster-wide dynamic value is taken if present, otherwise the node
        // setting.
        Settings dynamicSettings = getClusterService().state().metadata().settings();
        Settings nodeSettings = getClusterService().getSettings();
        partitionCount = PARTITIONS_PER_NODE_SETTING.get(dynamicSettings, nodeSettings);
        batchSize = PipelineFactory.BATCH_SIZE.get(dynamicSettings, nodeSettings);

        // Both counts are the number of distinct nodes; 4 shards spread over 2 nodes give 2.
        int maxConcurrentUploads = (int) shardNodes.values().stream().distinct().count();
        int maxPacketSize = PipelineFactory.MAX_PACKET_SIZE.get(dynamicSettings, nodeSettings);
        int numberOfNodes = (int) shardNodes.values().stream().distinct().count();
        // The sender allocates from the job's buffer manager rather than the task's buffer
        // context.
        JobBufferManager jobBufferManager = taskContext.bufferAllocatorService.getTaskManager(getJobId());
        partitionSender = new PartitionSender(
            getDataStagingService(), getDataUploadService(), jobBufferManager.getAllocator(), getThreadPool(), maxConcurrentUploads,
            maxPacketSize, numberOfNodes
        );
    }

    /**
     * Both inputs are opened as soon as the worker is created, before it executes.
     */
    @Override
    protected JoinWorker newWorker() {
        return new JoinWorker<JoinReport>(openLeftTuples(), openRightTuples(), (JoinReport) getJoinReport(), getExecutor()) {

            @Override
            protected void executeWorker() {
                // Captured once so the flush callback and the finally block check the same status
                // object.
                final TaskStatus taskStatus = VectorizedHashJoinTask.this.getTaskStatus();

                try {
                    logger.debug("[{}][{}] Start execution of task", getJobId(), getTaskId());
                    // If either side has no data the join is skipped without a flush, but the
                    // finally block still records cancellation and logs.
                    if (leftTuples.isEmpty() || rightTuples.isEmpty()) {
                        return;
                    }

                    // The empty list selects the whole relation; a missing one throws, and the
                    // throw is wrapped below.
                    TupleSet leftInput = leftTuples.findTupleSet(Collections.emptyList())
                        .orElseThrow(() -> new IllegalArgumentException("Expected left relation"));
                    TupleSet rightInput = rightTuples.findTupleSet(Collections.emptyList())
                        .orElseThrow(() -> new IllegalArgumentException("Expected right relation"));
                    CompletableFuture<Void> workers = executeJoin(leftInput, rightInput);
                    // The callback runs after the partition workers complete or fail, on the SAME
                    // executor. It flushes only when the task status is no longer alive.
                    CompletableFuture<Void> flush = workers.whenCompleteAsync((aVoid, err) -> {
                        if (!taskStatus.isAlive()) {
                            partitionSender.flush();
                        }
                    }, getThreadPool().executor(ThreadPool.Names.SAME));
                    // Blocks the worker thread until the flush step ends. Failures surface here
                    // and are unwrapped by ErrorClassifier before being rethrown as a
                    // JobTaskException.
                    flush.join();
                } catch (Throwable t) {
                    Throwable unwrapped = ErrorClassifier.unwrap(t);
                    throw new JobTaskException(getJobId(), getTaskId(), "Could not compute vectorized hash join", unwrapped);
                } finally {
                    // Runs on success and on failure, so a cancelled task is always marked in the
                    // report.
                    if (taskStatus.isCancelled()) {
                        ((JoinReport) report).setCancelled(true);
                    }
                    logger.debug("[{}][{}] Collected {} data elements", getJobId(), getTaskId(), ((JoinReport) report).getCollectedCount());
                }
            }

            // Adds one future per batch, in the input's iteration order, which partitionInputs
            // depends on. Each future pulls the next batch and attaches an INT selection vector.
            // It then computes a histogram of the key column over partitionCount partitions.
            private void collectHistograms(
                    List<CompletableFuture<PartitionedInput>> histograms, TupleSet inputs,
                    int keyColumn, Field selectionField) {

                for (CollectionInput input : inputs) {
                    histograms.add(input.submit(() -> AsyncTasks.supplyAsync(VectorizedHashJoinTask.this, () -> {
                        RecordBatch contextContainer = input.getBatchSource().nextBatch();
                        try {
                            SelectionVector selectionVector = (SelectionVector) contextContainer.addVector(selectionField);
                            ColumnVector keyVector = input.getColumn(keyColumn);
                            int[] histogram = VectorPartitioner.computeHistogram(partitionCount, keyVector, selectionVector);
                            // Detached before being handed over inside PartitionedInput.
                            contextContainer.detach();
                            return new PartitionedInput(contextContainer, histogram);
                        } catch (Throwable t) {
                            // On any failure the batch is closed before rethrowing, so its buffers
                            // are released.
                            contextContainer.close();
                            throw t;
                        }
                    }, getExecutor())));
                }
            }

            // Consumes one histogram future per batch, in the order collectHistograms added them.
            // Non-zero entries are read as end offsets into the selection vector, so each slice
            // runs from the previous end to the current one. Example: histogram [2, 5] gives a
            // slice at offset 0 of length 2 for partition 0, and one at offset 2 of length 3 for
            // partition 1.
            private List<RecordBatch.Slice>[] partitionInputs(Field selectionField, TupleSet inputs,
                                                              Iterator<CompletableFuture<PartitionedInput>> histograms) {

                // For each partition, we build a list of input buffers to process
                List<RecordBatch.Slice>[] partitions = new List[partitionCount];

                for (CollectionInput input : inputs) {
                    assert histograms.hasNext();
                    // Does not wait in practice, because this runs only after all histogram
                    // futures have completed.
                    PartitionedInput partitionedInput = histograms.next().join();

                    int offset = 0;
                    // Then, we assign each partition offsets in the input
                    for (int i = 0; i < partitionedInput.histogram.length; i++) {
                        // A zero entry adds no slice and leaves the offset unchanged. A partition
                        // with no slices stays null, and executeJoin skips it.
                        if (partitionedInput.histogram[i] != 0) {
                            // Lists are only created for non-empty partitions
                            if (partitions[i] == null) {
                                partitions[i] = new ArrayList<>();
                            }

                            SelectionVector selectionVector = (SelectionVector) partitionedInput.container.getVector(selectionField);

                            // Register the ranges in the current input
                            partitions[i].add(input.getBatchSource().slice(selectionVector, offset, partitionedInput.histogram[i] - offset));
                            offset = partitionedInput.histogram[i];
                        }
                    }
                }
                return partitions;
            }

            // Left histograms are queued before right ones. After all of them complete, the same
            // iterator is consumed left then right, so the two orders must match. The partitioning
            // time covers the span from queuing the histograms to finishing the slices.
            private CompletableFuture<Void> executeJoin(TupleSet leftInput, TupleSet rightInput) {
                // A key field named id yields the selection field _selection_on_id.
                String leftFieldName = String.format("_selection_on_%s", leftInput.getFields()[joinCondition.getLeftKey()].getName());
                String rightFieldName = String.format("_selection_on_%s", rightInput.getFields()[joinCondition.getRightKey()].getName());

                Field leftSelectionField = Field.notNullable(leftFieldName, new VectorTypeRegistration(VectorType.INT));
                Field rightSelectionField = Field.notNullable(rightFieldName, new VectorTypeRegistration(VectorType.INT));

                // Process each of the collections on another thread
                int totalInputCollections = leftInput.getBatchCount() + rightInput.getBatchCount();
                final List<CompletableFuture<PartitionedInput>> histograms = new ArrayList<>(totalInputCollections);

                collectHistograms(histograms, leftInput, joinCondition.getLeftKey(), leftSelectionField);
                collectHistograms(histograms, rightInput, joinCondition.getRightKey(), rightSelectionField);

                long startHistogram = System.currentTimeMillis();
                // Then, we can use the computed partition histograms to produce partitioned slices of the input
                return CompletableFuture.allOf(histograms.toArray(CompletableFuture[]::new))
                    .thenComposeAsync(aVoid -> {
                        // A single iterator is shared so the right side picks up exactly where the
                        // left side stops.
                        Iterator<CompletableFuture<PartitionedInput>> histIter = histograms.iterator();

                        List<RecordBatch.Slice>[] leftPartitions = partitionInputs(leftSelectionField, leftInput, histIter);
                        List<RecordBatch.Slice>[] rightPartitions = partitionInputs(rightSelectionField, rightInput, histIter);

                        // Every histogram must be consumed; a leftover means the two sides' batch
                        // counts got out of step.
                        assert !histIter.hasNext();

                        ((JoinReport) report).setPartitionTook(System.currentTimeMillis() - startHistogram);

                        // Then, we start execution the probe and build pipeline for each partition as soon as possible.
                        List<CompletableFuture<Void>> completableFutures = new ArrayList<>(partitionCount);
                        for (int partition = 0; partition < partitionCount; partition++) {
                            // We need to have at least one tuple from left and right input to fire a join
                            if (leftPartitions[partition] == null || rightPartitions[partition] == null) {
                                continue;
                            }
                            
                            TupleSet left = new PartitionedTupleSet(leftInput.getFields(), leftPartitions[partition]);
                            TupleSet right = new PartitionedTupleSet(rightInput.getFields(), rightPartitions[partition]);
                            // newWorkerReport registers the report in JoinReport before the worker
                            // starts, so its timings count towards the averages.
                            Runnable worker = buildWorker(left, right, ((JoinReport) report).newWorkerReport());
                            completableFutures.add(AsyncTasks.runAsync(VectorizedHashJoinTask.this, worker, getExecutor()));
                        }

                        // If no partition has rows on both sides, the list is empty and allOf
                        // completes at once.
                        return CompletableFuture.allOf(completableFutures.toArray(CompletableFuture[]::new));
                    }, getExecutor());
            }
        };
    }

    /**
     * Gets one partition's left and right slices and a registered worker report. The timings
     * recorded through its mark methods feed JoinReport's build and probe figures.
     */
    protected abstract Runnable buildWorker(TupleSet left, TupleSet right, WorkerReport report);

    /**
     * The null check covers a setup that failed before the sender was created. The finally block
     * runs base teardown even if closing the sender throws.
     */
    @Override
    public void teardown() {
        try {
            if (partitionSender != null) {
                partitionSender.close();
            }
        } finally {
            super.teardown();
        }
    }

    /**
     * Adds a debug log of the total duration on completion, after the base handling.
     */
    @Override
    protected TimeoutEventHandler newListener(TaskReport taskReport) {
        return new TimeoutEventHandler((TimedOutTaskReport) taskReport) {

            @Override
            public void onComplete() {
                super.onComplete();

                ParallelReport report = (ParallelReport) this.getReport();
                logger.debug("[{}][{}] Completed in {} ms", getJobId(), getTaskId(), report.getTookInMillis());
            }
        };
    }

    @Override
    protected JoinReport createJoinReport() {
        return new JoinReport();
    }

    /**
     * Returning a JoinReport is what makes the JoinReport casts in the worker valid.
     */
    @Override
    protected TaskReport createReport() {
        return createJoinReport();
    }

    @Override
    protected TaskRunner newPipeline() {
        return newWorker();
    }

    /**
     * Pairs a detached batch with its key histogram; closing it closes the batch.
     */
    private static class PartitionedInput implements Releasable {

        private final RecordBatch container;

        private final int[] histogram;

        public PartitionedInput(RecordBatch container, int[] histogram) {
            this.container = container;
            this.histogram = histogram;
        }

        @Override
        public void close() {
            container.close();
        }
    }

    /**
     * Wire order is the base fields, then the worker reports, then partitionTook. The stream
     * constructor reads them in the same order, so the two must change together.
     */
    public static class JoinReport extends ParallelReport<WorkerReport> {

        private long partitionTook;

        public JoinReport() {
        }

        public JoinReport(StreamInput in) throws IOException {
            super(in);
            workers.addAll(in.readCollectionAsList(WorkerReport::new));
            partitionTook = in.readLong();
        }

        /**
         * Appends to the worker list, so each call adds one report to the totals and averages.
         */
        @Override
        WorkerReport newWorkerReport() {
            WorkerReport workerReport = new WorkerReport();
            this.workers.add(workerReport);
            return workerReport;
        }

        /**
         * Sums over all worker reports; with no workers the result is 0.
         */
        public long totalBuildTook() {
            return workers.isEmpty() ? 0 : workers.stream().mapToLong(WorkerReport::phaseOneTook).sum();
        }

        public long totalProbeTook() {
            return workers.isEmpty() ? 0 : workers.stream().mapToLong(WorkerReport::phaseTwoTook).sum();
        }

        /**
         * Returns 0 with no workers, since average() would then be empty and getAsDouble would
         * throw. The mean is truncated: 10 and 15 ms give 12.
         */
        public long avgBuildTook() {
            return workers.isEmpty() ? 0 : (long) workers.stream().mapToLong(WorkerReport::phaseOneTook).average().getAsDouble();
        }

        public long avgProbeTook() {
            return (workers.size() == 0) ? 0 : (long) workers.stream().mapToLong(WorkerReport::phaseTwoTook).average().getAsDouble();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workers);
            out.writeLong(partitionTook);
        }

        /**
         * Only the averages and the partitioning time are written; the totals are not.
         */
        @Override
        protected XContentBuilder writeContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder = super.writeContent(builder, params);
            ReportFormatter.writeTime(builder, "avg_build_took", avgBuildTook());
            ReportFormatter.writeTime(builder, "avg_probe_took", avgProbeTook());
            ReportFormatter.writeTime(builder, "partition_took", partitionTook);
            return builder;
        }

        public void setPartitionTook(long tookInMillis) {
            this.partitionTook = tookInMillis;
        }
    }

    /**
     * Phase one is the build step and phase two the probe step, timed in wall-clock milliseconds.
     */
    public static class WorkerReport extends ParallelReport.WorkerStats {

        // Build step start
        private long phaseOneStart;

        // Probe step start
        private long phaseTwoStart;

        private long phaseOneEnd;

        private long phaseTwoEnd;

        public WorkerReport() {
        }

        /**
         * Reads start and end of phase one, then start and end of phase two, which is not the
         * field declaration order; writeTo must keep this exact order.
         */
        public WorkerReport(StreamInput in) throws IOException {
            super(in);
            this.phaseOneStart = in.readLong();
            this.phaseOneEnd = in.readLong();
            this.phaseTwoStart = in.readLong();
            this.phaseTwoEnd = in.readLong();
        }

        public void markPhaseOneStart() {
            this.phaseOneStart = System.currentTimeMillis();
        }

        long getPhaseOneStart() {
            return phaseOneStart;
        }

        public void markPhaseTwoStart() {
            this.phaseTwoStart = System.currentTimeMillis();

        }

        long getPhaseTwoStart() {
            return phaseTwoStart;
        }

        public void markPhaseOneEnd() {
            this.phaseOneEnd = System.currentTimeMillis();
        }

        long getPhaseOneEnd() {
            return phaseOneEnd;
        }

        public void markPhaseTwoEnd() {
            this.phaseTwoEnd = System.currentTimeMillis();
        }

        long getPhaseTwoEnd() {
            return phaseTwoEnd;
        }

        /**
         * A plain difference of the two marks, so both need to have been set for a meaningful
         * value.
         */
        long phaseOneTook() {
            return phaseOneEnd - phaseOneStart;
        }

        long phaseTwoTook() {
            return phaseTwoEnd - phaseTwoStart;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeLong(this.phaseOneStart);
            out.writeLong(this.phaseOneEnd);
            out.writeLong(this.phaseTwoStart);
            out.writeLong(this.phaseTwoEnd);
        }

        /**
         * The builder passed in is written in place, so the return value of the super call is not
         * needed.
         */
        @Override
        protected XContentBuilder writeContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.writeContent(builder, params);
            ReportFormatter.writeTimeRange(builder, "build_took", "build_start_in_millis", "build_stop_in_millis", getPhaseOneStart(), getPhaseOneEnd());
            ReportFormatter.writeTimeRange(builder, "probe_took", "probe_start_in_millis", "probe_stop_in_millis", getPhaseTwoStart(), getPhaseTwoEnd());
            return builder;
        }
    }
}
