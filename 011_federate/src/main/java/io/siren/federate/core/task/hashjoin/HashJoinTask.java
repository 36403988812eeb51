/*
 * Partitioned hash join: both relations are split by a histogram of their join key, and each
 * partition pair with rows on both sides is joined by a worker the subclass supplies through
 * buildWorker. initialize must run first; it maps shard ids to nodes, reads the partition count
 * and limits from settings, and creates the Exchange and the ShuffleJoiner. The executable then
 * builds one histogram per input batch in parallel, slices every batch into its partitions, and
 * runs the partition workers. After they finish it closes the histogram containers and flushes the
 * joiner unless the task was cancelled. Per-worker build and probe timings and the partitioning
 * time go into a HashJoinReport.
 */
package io.siren.federate.core.task.hashjoin;

import io.siren.federate.core.util.ExceptionHelper;
import io.siren.federate.core.util.concurrent.ConcurrencyUtils;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.io.container.ColumnContainer;
import io.siren.federate.core.io.tuple.segment.PartitionedTuples;
import io.siren.federate.core.io.tuple.segment.SegmentTuples;
import io.siren.federate.core.io.tuple.segment.TupleBatch;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.io.vector.Histograms;
import io.siren.federate.core.io.vector.SelectionVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.vector.VectorTypeSpec;
import io.siren.federate.core.task.BaseTaskReport;
import io.siren.federate.core.task.Exchange;
import io.siren.federate.core.task.ReportFormat;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskExecution;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.pipeline.TaskSettings;
import io.siren.federate.core.task.pipeline.shuffle.ShuffleJoiner;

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
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class HashJoinTask extends BaseJoinTask {
    /**
     * Key of PARTITIONS_PER_NODE, whose default is one fewer than the allocated processors but at
     * least 1 (8 processors give 7, 1 gives 1); parsed values below 1 are rejected, and the
     * setting is dynamic.
     */
    private static final String PARTITIONS_PER_NODE_KEY = "siren.io.pipeline.hash.partitions_per_node";

    /**
     * The number of partition per node
     */
    public static final Setting<Integer> PARTITIONS_PER_NODE = new Setting<>(PARTITIONS_PER_NODE_KEY,
            s -> Integer.toString(Math.max(EsExecutors.allocatedProcessors(s) - 1, 1)),
            s -> Setting.parseInt(s, 1, PARTITIONS_PER_NODE_KEY),
            new Setting.Property[]{Setting.Property.NodeScope, Setting.Property.Dynamic});

    protected Exchange exchange;
    protected ShuffleJoiner joiner;
    /**
     * Keys are the string form of each shard id's hashCode, values the node holding that shard;
     * here only the distinct values are used, as the node count.
     */
    protected final Map<String, String> shardNodes = new HashMap<>();
    protected int concurrencyLimit;
    /**
     * Read once in initialize, so a later change to the dynamic setting does not affect a running
     * task; it sizes every histogram and both partition arrays.
     */
    protected int partitionsPerNode;

    public HashJoinTask(String jobId) {
        super(jobId);
    }


    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
        // The local node name serves as the source id of the Exchange.
        final String sourceId = taskContext.localNode.getNodeName();
        this.exchange = new Exchange(getJobId(), sourceId, getLeftSchema(), getTaskStatus());

        // A missing shard target list fails the task during initialization, before any input is
        // opened.
        Collection<SearchLock.SearchShardTarget> searchShardTargets = getSearchInput().getShardTargets()
                .orElseThrow(() -> new ElasticsearchException("Target search shards are missing"));
        for (SearchLock.SearchShardTarget searchShardTarget : searchShardTargets) {
            // The assert detects two targets for the same key only when assertions are enabled;
            // otherwise the later target's node replaces the earlier one.
            final String prevNodeId = shardNodes.put(Integer.toString(searchShardTarget.shardId().hashCode()), searchShardTarget.nodeId());
            assert prevNodeId == null
                    : String.format("Shard %s is already associated with the node %s, but an attempt to replace with %s was made",
                    searchShardTarget.shardId(), prevNodeId, searchShardTarget.nodeId());
        }
        // An empty target collection stops here, since the node counts computed below would be 0.
        if (shardNodes.isEmpty()) {
            throw new IllegalStateException("No node found for shards " + searchShardTargets);
        }

        // Cluster metadata settings are passed as the primary source and node settings as the
        // fallback, so a dynamically updated value takes precedence over the node's configuration.
        Settings dynamicSettings = getClusterService().state().metadata().settings();
        Settings nodeSettings = getClusterService().getSettings();
        partitionsPerNode = PARTITIONS_PER_NODE.get(dynamicSettings, nodeSettings);
        concurrencyLimit = TaskSettings.CONCURRENCY_LIMIT.get(dynamicSettings, nodeSettings);

        // Concurrent uploads and node count both equal the number of distinct nodes holding
        // shards, e.g. six shards spread over three nodes give 3 for each.
        int maxConcurrentUploads = (int) shardNodes.values().stream().distinct().count();
        int maxPacketSize = TaskSettings.MAX_PACKET_SIZE.get(dynamicSettings, nodeSettings);
        int numberOfNodes = (int) shardNodes.values().stream().distinct().count();
        // The joiner allocates its buffers from a buffer manager created for this job.
        JobBufferManager jobBufferManager = taskContext.bufferManager.createTaskBufferManager(getJobId());
        this.joiner = new ShuffleJoiner(getTransportService(), getNodeRegistry(), jobBufferManager.getAllocator(), getThreadPool(),
                maxConcurrentUploads, maxPacketSize, numberOfNodes);
    }

    @Override
    protected JoinWorker<HashJoinReport> createJoinWorker() {
        // Both inputs are opened as constructor arguments, so they are open when the worker is
        // created, before execute runs.
        return new JoinWorker<HashJoinReport>(openLeftInput(), openRightInput(), (HashJoinReport) this.getJoinReport(), getExecutor()) {
            @Override
            protected void execute() {
                final TaskExecution.TaskStatus taskStatus = getTaskStatus();
                try {
                    logger.debug("[{}][{}] Start execution of task", getJobId(), getTaskId());
                    // With either side empty nothing is partitioned, joined or flushed; the
                    // finally block still runs and may finish the report.
                    if (leftInput.isEmpty() || rightInput.isEmpty()) {
                        return;
                    }

                    // Each side must yield a relation; absence throws, and the catch below wraps
                    // it in a TaskException.
                    SegmentTuples leftRelation = leftInput.getRelation(Collections.emptyList()).orElseThrow(() -> new IllegalArgumentException("Expected left relation"));
                    SegmentTuples rightRelation = rightInput.getRelation(Collections.emptyList()).orElseThrow(() -> new IllegalArgumentException("Expected right relation"));

                    CompletableFuture<Void> workers = runJoin(leftRelation, rightRelation);
                    // whenCompleteAsync runs even if a partition worker failed, so a flush is
                    // attempted unless the task was cancelled; the returned future still carries
                    // the original failure, and join rethrows it as a CompletionException.
                    CompletableFuture<Void> flush = workers.whenCompleteAsync((aVoid, err) -> {
                        if (!taskStatus.isCancelled()) {
                            joiner.flush();
                        }
                    }, getThreadPool().executor("same"));
                    flush.join();
                } catch (Throwable t) {
                    Throwable unwrapped = ExceptionHelper.unwrap(t);
                    throw new TaskException(getJobId(), getTaskId(), "Could not compute vectorized hash join", unwrapped);
                } finally {
                    // The report is marked finished only when the status reports completion, so a
                    // failed or cancelled run leaves it unfinished; the debug line runs in every
                    // case.
                    if (taskStatus.isCompleted()) {
                        ((HashJoinReport) report).finish(true);
                    }
                    logger.debug("[{}][{}] Collected {} data elements", getJobId(), getTaskId(),
                            ((HashJoinReport) report).collectedCount());
                }
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            private void addHistograms(List<CompletableFuture<PartitionHistogram>> histograms, SegmentTuples inputs, int keyColumn, Field selectionField) {
                // One future per input batch, appended in batch order; partitionInput later reads
                // them back in that same order.
                for (TupleBatch input : inputs) {
                    // add selections vector and hist
                    histograms.add(input.compute(() -> ConcurrencyUtils.submit(HashJoinTask.this, () -> {
                        ColumnContainer contextContainer = input.getSegment().getContainer();
                        try {
                            // compute histograms on the key column
                            SelectionVector selectionVector = (SelectionVector) contextContainer.getVector(selectionField);
                            ColumnVector keyVector = input.getColumn(keyColumn);
                            // partitionInput reads each nonzero entry as the end offset of that
                            // partition's rows in the selection vector, and a zero entry as an
                            // empty partition.
                            int[] histogram = Histograms.build(partitionsPerNode, keyVector, selectionVector);

                            // Once detached, the container is closed through
                            // PartitionHistogram.close in runJoin's last stage; on any failure it
                            // is closed here instead and the error is rethrown.
                            contextContainer.detach();
                            return new PartitionHistogram(contextContainer, histogram);
                        } catch (Throwable t) {
                            contextContainer.close();
                            throw t;
                        }
                    }, getExecutor())));
                }
            }

            // Must be called for the left relation and then the right with one shared iterator,
            // because the histogram futures are stored with all left batches first. Slots in the
            // returned array stay null where no batch has rows for that partition.
            private List<ColumnContainer.Slice>[] partitionInput(Field selectionField, SegmentTuples inputs, Iterator<CompletableFuture<PartitionHistogram>> histograms) {
                List<ColumnContainer.Slice>[] partitions = new List[partitionsPerNode];
                for (TupleBatch input : inputs) {
                    assert histograms.hasNext();
                    // This join does not wait: runJoin calls partitionInput only after allOf has
                    // completed every histogram future.
                    PartitionHistogram partitionedInput = histograms.next().join();

                    // create slices on an original input and assign the slices to the corresponding partition
                    int offset = 0;
                    // Example: histogram {3, 0, 7} gives partition 0 a slice of 3 rows from offset
                    // 0, partition 1 nothing, and partition 2 a slice of 4 rows from offset 3.
                    for (int i = 0; i < partitionedInput.histogram.length; i++) {
                        if (partitionedInput.histogram[i] != 0) {
                            if (partitions[i] == null) {
                                partitions[i] = new ArrayList<>();
                            }

                            // The selection vector comes from the histogram's container, while the
                            // rows are sliced from the batch's segment.
                            SelectionVector selectionVector = (SelectionVector) partitionedInput.container.getSelection(selectionField);
                            partitions[i].add(input.getSegment().slice(selectionVector, offset, partitionedInput.histogram[i] - offset));
                            offset = partitionedInput.histogram[i];
                        }
                    }
                }
                return partitions;
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            private CompletableFuture<Void> runJoin(SegmentTuples leftRelation, SegmentTuples rightRelation) {
                // The selection column is named after the join key field, e.g. a key field named
                // id gives _selection_on_id, and holds non-null ints.
                final String leftFieldName = String.format("_selection_on_%s", leftRelation.getFields()[joinCondition.getLeftIndex()].getName());
                final String rightFieldName = String.format("_selection_on_%s", rightRelation.getFields()[joinCondition.getRightIndex()].getName());

                Field leftSelectionField = Field.notNullable(leftFieldName, new VectorTypeSpec(VectorType.INT));
                Field rightSelectionField = Field.notNullable(rightFieldName, new VectorTypeSpec(VectorType.INT));

                int totalInputCollections = leftRelation.size() + rightRelation.size();
                List<CompletableFuture<PartitionHistogram>> histograms = new ArrayList<>(totalInputCollections);
                // Order matters: left futures first, then right, matching how the shared iterator
                // is consumed in the compose step below.
                addHistograms(histograms, leftRelation, joinCondition.getLeftIndex(), leftSelectionField);
                addHistograms(histograms, rightRelation, joinCondition.getRightIndex(), rightSelectionField);

                // partition_took is measured from here, after the histogram tasks are requested,
                // until both sides are sliced.
                final long startHistogram = System.currentTimeMillis();
                // The compose step runs on the task executor only once every histogram is ready; a
                // failed histogram skips it and fails the returned future.
                return CompletableFuture.allOf(histograms.toArray(CompletableFuture[]::new)).thenComposeAsync((aVoid) -> {
                    Iterator<CompletableFuture<PartitionHistogram>> histIter = histograms.iterator();
                    List<ColumnContainer.Slice>[] leftPartitions = partitionInput(leftSelectionField, leftRelation, histIter);
                    List<ColumnContainer.Slice>[] rightPartitions = partitionInput(rightSelectionField, rightRelation, histIter);

                    assert !histIter.hasNext();
                    ((HashJoinReport) report).setTookMillis(System.currentTimeMillis() - startHistogram);

                    // process the slices in parallel
                    List<CompletableFuture<Void>> completableFutures = new ArrayList<>(partitionsPerNode);
                    // createWorkerReport is called only from this loop on one thread, so worker
                    // reports are appended to the report list one at a time.
                    for (int partition = 0; partition < partitionsPerNode; partition++) {
                        if (leftPartitions[partition] != null && rightPartitions[partition] != null) { // do not perform join on empty pair
                            SegmentTuples left = new PartitionedTuples(leftRelation.getFields(), leftPartitions[partition]);
                            SegmentTuples right = new PartitionedTuples(rightRelation.getFields(), rightPartitions[partition]);
                            Runnable worker = buildWorker(left, right, ((HashJoinReport) report).createWorkerReport());
                            completableFutures.add(ConcurrencyUtils.submit(HashJoinTask.this, worker, getExecutor()));
                        }
                    }
                    // allOf completes only after every partition worker has completed, and it
                    // completes exceptionally if any of them failed.
                    return CompletableFuture.allOf(completableFutures.toArray(CompletableFuture[]::new));
                }, getExecutor()).whenComplete((aVoid, err) -> {
                    // Release the detached containers once the workers are done with their slices.
                    for (CompletableFuture<PartitionHistogram> histogram : histograms) {
                        // Only histograms that completed normally hold a container to close; this
                        // runs after the partition workers, which read slices of these containers,
                        // have all ended, whether or not they succeeded.
                        if (histogram.isDone() && !histogram.isCompletedExceptionally()) {
                            histogram.join().close();
                        }
                    }
                });
            }
        };
    }

    /**
     * Called once per partition pair with rows on both sides, with a WorkerTiming already
     * registered in the report; the returned runnable is submitted to the task executor.
     */
    protected abstract Runnable buildWorker(SegmentTuples leftInput, SegmentTuples rightInput, WorkerTiming workerTiming);


    @Override
    public void doClose() {
        // joiner is null when initialize never ran; super.doClose runs even if closing the joiner
        // throws.
        try {
            if (joiner != null) {
                joiner.close();
            }
        } finally {
            super.doClose();
        }
    }

    @Override
    protected Listener newListener(TaskReport taskReport) {
        return new Listener((BaseTaskReport) taskReport) {
            // Adds a debug line with the report's took time after the default completion handling.
            @Override
            public void onCompleted() {
                super.onCompleted();
                final ParallelReport report = (ParallelReport) report();
                logger.debug("[{}][{}] Completed in {} ms", getJobId(), getTaskId(), report.getTookMillis());
            }
        };
    }

    @Override
    protected HashJoinReport createJoinReport() {
        return new HashJoinReport();
    }

    @Override
    protected TaskReport createReport() {
        return createJoinReport();
    }

    /**
     * Pairs a detached container with its histogram so that runJoin can close the container once
     * the partition joins are done.
     */
    private record PartitionHistogram(ColumnContainer container, int[] histogram) implements Releasable {
        @Override
        public void close() {
            container.close();
        }
    }

    public static class HashJoinReport extends ParallelReport<WorkerTiming> {
        private long tookMillis;

        public HashJoinReport() {
        }

        /**
         * Reads fields in the order writeTo writes them: parent state, then worker timings, then
         * partitioning time.
         */
        public HashJoinReport(StreamInput in) throws IOException {
            super(in);
            workers.addAll(in.readList(WorkerTiming::new));
            tookMillis = in.readLong();
        }

        @Override
        WorkerTiming createWorkerReport() {
            WorkerTiming workerReport = new WorkerTiming();
            workers.add(workerReport);
            return workerReport;
        }

        public long totalBuildTook() {
            return workers.isEmpty() ? 0 : workers.stream().mapToLong(WorkerTiming::buildTook).sum();
        }

        public long totalProbeTook() {
            return workers.isEmpty() ? 0 : workers.stream().mapToLong(WorkerTiming::probeTook).sum();
        }

        /**
         * The empty check avoids getAsDouble throwing on an empty stream; the mean is truncated,
         * e.g. 10 ms and 15 ms give 12.
         */
        public long avgBuildTook() {
            return workers.isEmpty() ? 0 : (long) workers.stream().mapToLong(WorkerTiming::buildTook).average().getAsDouble();
        }

        public long avgProbeTook() {
            return workers.size() == 0 ? 0 : (long) workers.stream().mapToLong(WorkerTiming::probeTook).average().getAsDouble();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeList(workers);
            out.writeLong(tookMillis);
        }

        @Override
        protected XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder = super.innerToXContent(builder, params);
            ReportFormat.write(builder, "avg_build_took", avgBuildTook());
            ReportFormat.write(builder, "avg_probe_took", avgProbeTook());
            // partition_took is the histogram and slicing time set from runJoin, not the join time
            // of the workers.
            ReportFormat.write(builder, "partition_took", tookMillis);
            return builder;
        }

        public void setTookMillis(long tookInMillis) {
            this.tookMillis = tookInMillis;
        }
    }

    /**
     * Wall-clock millisecond marks for one partition worker's build and probe phases; each mark is
     * set by calling its mark method.
     */
    public static class WorkerTiming extends ParallelReport.Worker {
        private long buildStart, probeStart;
        private long buildStop, probeStop;

        public WorkerTiming() {
        }

        public WorkerTiming(StreamInput in) throws IOException {
            super(in);
            buildStart = in.readLong();
            buildStop = in.readLong();
            probeStart = in.readLong();
            probeStop = in.readLong();
        }

        public void markBuildStart() {
            this.buildStart = System.currentTimeMillis();
        }

        long getBuildStart() {
            return buildStart;
        }

        public void markProbeStart() {
            this.probeStart = System.currentTimeMillis();
        }

        long getProbeStart() {
            return probeStart;
        }

        public void markBuildStop() {
            this.buildStop = System.currentTimeMillis();
        }

        long getBuildStop() {
            return buildStop;
        }

        public void markProbeStop() {
            this.probeStop = System.currentTimeMillis();
        }

        long getProbeStop() {
            return probeStop;
        }

        /**
         * Unset marks are 0, so a phase never marked reports 0; e.g. a build start of 1000 and
         * stop of 1250 give 250.
         */
        long buildTook() {
            return buildStop - buildStart;
        }

        long probeTook() {
            return probeStop - probeStart;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Order must match the StreamInput constructor: build start, build stop, probe start,
            // probe stop.
            out.writeLong(buildStart);
            out.writeLong(buildStop);

            out.writeLong(probeStart);
            out.writeLong(probeStop);
        }

        @Override
        protected XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.innerToXContent(builder, params);

            // Each phase is written as an interval from its start and stop marks under the took,
            // start and stop field names given here.
            ReportFormat.writeInterval(builder, "build_took", "build_start_in_millis", "build_stop_in_millis", getBuildStart(), getBuildStop());
            ReportFormat.writeInterval(builder, "probe_took", "probe_start_in_millis", "probe_stop_in_millis", getProbeStart(), getProbeStop());
            return builder;
        }
    }
}
