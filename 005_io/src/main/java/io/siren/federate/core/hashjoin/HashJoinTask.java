/*
 * Runs a parallel equi-join by pairing left and right partition groups that share a key and
 * running one HashJoinWorker per pair on the worker executor. Each worker builds an in-memory
 * table from its left batches. The table is keyed by the long join key and holds batch and row
 * positions. The worker then streams its right batches through the table, confirms each candidate
 * with the join condition's equality checker, and uploads projected tuples through a collector
 * taken from the collector manager. The runner waits for every worker future before returning.
 * Per-worker timings and input/output sizes go into HashJoinStats, which HashJoinReport aggregates
 * and serialises for transport and XContent output.
 */
package io.siren.federate.core.hashjoin;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.LongObjectScatterMap;

import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.batch.PacketSource;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.tuple.Tuples;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.task.operator.condition.JoinCondition;
import io.siren.federate.core.task2.CancellableTask2.CancellationState;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;
import io.siren.federate.core.task2.TimeLimitedTask;
import io.siren.federate.core.task2.TimedOutReport;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.concurrent.FutureSubmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.slf4j.Logger;

public class HashJoinTask extends AbstractJoinOperator {

    public HashJoinTask(String jobId) {
        super(jobId);
    }

    @Override
    protected WorkerJoinTask newCancellableRunner() {
        // The runner is an anonymous WorkerJoinTask whose doWork fans out one future per matching
        // partition pair and blocks until all of them are done, so the join output is complete
        // only once doWork returns.
        return new WorkerJoinTask<HashJoinReport>(createLeftInput(), createRightInput(), (HashJoinReport) getReport(), getWorkerExecutor()) {

            @Override
            protected void doWork() {
                TupleCollectorManager collectorManager = getJoinTuples();
                CancellationState taskStatus = getCancellationChecker();
                log.debug("[{}][{}] Start execution of task", getJobId(), getType());
                try {
                    // When either side has no partitions, no pair can match, so it returns without
                    // submitting any work; the finally block still runs and logs the collected
                    // count.
                    if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                        return;
                    }

                    // Every worker is already submitted by the time this returns, so they run
                    // concurrently before allOf is even built.
                    List<CompletableFuture> completableFutures = joinPartitions(leftPartitions, rightPartitions);

                    // wait for workers to terminate
                    CompletableFuture allOf = CompletableFuture.allOf(
                            completableFutures.toArray(new CompletableFuture[completableFutures.size()]));

                    CompletableFuture flush = allOf.whenCompleteAsync((o1, o2) -> {
                        if (!taskStatus.shouldStop()) {
                            // if we've completed in time
                            collectorManager.cancel();
                        }
                    }, getThreadPool().executor("same"));

                    // Blocks the runner thread until all workers and the completion callback are
                    // done; if any worker failed, join throws a CompletionException, which the
                    // catch below unwraps so that the TaskException carries the worker's own
                    // error.
                    flush.join();
                } catch (Throwable t) {
                    Throwable t1 = ExceptionUtil.unwrapCompletion(t);
                    throw new TaskException(getJobId(), getType(), "Could not compute parallel hash join", t1);

                } finally {
                    // The report is marked timed out whenever cancellation was requested, whether
                    // the workers finished or threw.
                    if(taskStatus.isCancelRequested()) {
                        collectorManager.start();
                        report.setTimedOut(true);
                    }
                    log.debug("[{}][{}] Collected {} tuples", getJobId(), getType(), report.getTuplesOutCount());
                }
            }

            // Iteration is driven by the left side: each left group is matched to the right group
            // with the same key, and groups present on only one side are skipped. Example: left
            // keys {0,1,2} and right keys {1,2,3} yield two workers, for keys 1 and 2. Each worker
            // gets its own HashJoinStats from newWorkerReport, so the report's worker list grows
            // by one per submitted pair.
            private List<CompletableFuture> joinPartitions(PacketSource leftPartitions, PacketSource rightPartitions) {
                List<CompletableFuture> completableFutures = new ArrayList<>();

                leftPartitions.getGroups().forEach(leftPartition -> {
                    rightPartitions.findGroup(leftPartition.getKey()).ifPresent(rightPartition -> {
                        HashJoinWorker partitionHashJoin =
                                new HashJoinWorker(getJobId(), getType(), leftPartition, rightPartition,
                                        getJoinTuples(), getCondition(), getProjection(),
                                        report.newWorkerReport(), getCancellationChecker(), log);
                        completableFutures.add(FutureSubmitter.submit(HashJoinTask.this, partitionHashJoin, getWorkerExecutor()));
                    });
                });

                return completableFutures;
            }
        };
    }

    @Override
    protected TimeLimitedTask<TaskContext>.TimeLimitedListener newListener(TaskReport taskReport) {
        return new TimeLimitedListener((TimedOutReport) taskReport) {
            @Override
            public void onComplete() {
                super.onComplete();
                JoinReport report = (JoinReport) getReport();
                log.debug("[{}][{}] Completed in {} ms", getJobId(), getType(), report.getDurationMillis());
            }
        };
    }

    @Override
    protected HashJoinReport newTimedOutReport() {
        return new HashJoinReport();
    }

    @Override
    protected TaskReport createTaskReport() {
        return newTimedOutReport();
    }

    @Override
    protected TaskRunner newRunner() {
        return newCancellableRunner();
    }

    /**
     * Joins one pair of partition groups on the thread that runs it. run executes initialize,
     * probe and finish in that order. Because collector, hashTable and rightIterator are set only
     * in initialize, probe and finish must not be called before it.
     */
    static class HashJoinWorker implements Runnable {
        private final String jobId;
        private final String type;
        private final PacketGroup leftBatches;
        private final PacketGroup rightBatches;
        private final TupleCollectorManager collectorManager;
        private TupleCollector collector;
        private final JoinCondition joinCondition;
        private final JoinProjection projection;
        private final HashJoinStats report;
        private final CancellationState taskStatus;

        /**
         * Maps a left join key to a flat list of int pairs (left batch index, row cursor), so one
         * key may point to many rows across many batches.
         */
        private LongObjectScatterMap<IntArrayList> hashTable;
        private Iterator<Packet> rightIterator;
        protected Logger logger;

        HashJoinWorker(String jobId, String type,
                       PacketGroup leftBatches, PacketGroup rightBatches,
                       TupleCollectorManager collectorManager,
                       JoinCondition joinCondition, JoinProjection projection,
                       HashJoinStats report, CancellationState taskStatus, Logger logger) {
            this.collectorManager = collectorManager;
            this.jobId = jobId;
            this.type = type;
            this.leftBatches = leftBatches;
            this.rightBatches = rightBatches;
            this.joinCondition = joinCondition;
            this.projection = projection;
            this.report = report;
            this.taskStatus = taskStatus;
            this.logger = logger;
        }

        @Override
        public void run() {
            try {
                // When the task is already stopping, no phase runs and the report is never
                // started, but close still runs in the finally block.
                if (!taskStatus.shouldStop()) {
                    report.start();
                    initialize();
                    probe();
                    finish();
                    this.report.stop();
                }
            } catch (Throwable t) {
                throw new TaskException(jobId, type, "Unexpected error during execution of hash join task worker", t);
            } finally {
                // Runs on success, on failure and on skip, so the collector is closed and the
                // table dropped in every case.
                close();
            }
        }

        /**
         * Obtains this worker's collector, records input sizes and the thread id in the report,
         * and builds the table from the left side. Only after that does it open the iterator over
         * the right batches that probe consumes.
         */
        void initialize() throws IOException {
            collector = collectorManager.getTupleCollector();

            report.setLeftTuplesInCount(leftBatches.size());
            report.setLeftTuplesInSize(leftBatches.sizeInBytes());

            report.setRightTuplesInCount(rightBatches.size());
            report.setRightTuplesInSize(rightBatches.sizeInBytes());

            report.setThreadId(Thread.currentThread().getId());

            buildHashTable();

            rightIterator = rightBatches.iterator();
        }

        private void buildHashTable() {
            report.markBuildStart();

            int leftKeyPos = joinCondition.getLeftField();

            // The initial capacity is leftBatches.size(), the same figure reported as the left
            // tuple count, so the map is sized for one distinct key per left tuple.
            hashTable = new LongObjectScatterMap<>(leftBatches.size());

            Iterator<Packet> leftBatchesIterator = leftBatches.iterator();
            // Counts batches in iterator order; collectLeftVectors walks leftBatches in the same
            // way, so index n stored here must refer to row n of the array it returns.
            int leftBatchIndex = 0;

            // Cancellation is checked once per left batch, so a stop takes effect between batches
            // and leaves a partial table.
            while (!taskStatus.shouldStop() && leftBatchesIterator.hasNext()) {
                Packet leftBatchInput = leftBatchesIterator.next();

                ValueVector leftKeys = leftBatchInput.getVector(leftKeyPos);
                ValueVector.ColumnReader valueIterator = leftKeys.reader();
                while(valueIterator.hasNext()) {
                    // index of the left tuple in the batch
                    int currentCursor = valueIterator.cursor();

                    NullableUInt8Holder valueHolder = valueIterator.next();
                    // Only checked with assertions enabled; without them the holder's value is
                    // used as the key regardless of isSet.
                    assert valueHolder.isSet == 1;

                    long leftKey = valueHolder.value;
                    // indexOf returns a non-negative slot when the key exists and a negative value
                    // encoding the free slot otherwise. indexInsert takes that negative value
                    // directly, and ~ turns it into the real slot so that the indexGet below finds
                    // the new list.
                    int leftKeyIndex = hashTable.indexOf(leftKey);
                    if (leftKeyIndex < 0) {
                        hashTable.indexInsert(leftKeyIndex, leftKey, new IntArrayList());
                        leftKeyIndex = ~leftKeyIndex;
                    }
                    // pairs of batch index and cursor within the batch
                    IntArrayList intList = hashTable.indexGet(leftKeyIndex);
                    // Example: key 42 at cursor 3 of batch 0 and at cursor 0 of batch 1 gives the
                    // list [0, 3, 1, 0].
                    intList.add(leftBatchIndex);
                    intList.add(currentCursor);
                }

                ++leftBatchIndex;
            }

            report.markBuildStop();
        }

        void probe() throws IOException {
            report.markProbeStart();

            JoinCondition.EqualityChecker equalitor = joinCondition.getEqualityChecker();

            // vectors reused when reading tuples from the right side
            ValueVector[] rightBatchVectors = new ValueVector[rightBatches.getFields().length];

            // Left vectors are collected once, up front, so table entries can be resolved by batch
            // index without iterating leftBatches again.
            ValueVector[][] leftVectors = collectLeftVectors(leftBatches);

            // reusable tuple to project joined tuples
            Tuple reusableTuple = Tuples.createMixed(collectorManager.getSchema());

            int leftKeyPos = joinCondition.getLeftField();
            int rightKeyPos = joinCondition.getRightField();

            // Cancellation is checked once per right batch, not per row.
            while (!taskStatus.shouldStop() && rightIterator.hasNext()) {
                Packet rightBatchInput = rightIterator.next();
                for (int i = 0; i < rightBatchVectors.length; i++) {
                    rightBatchVectors[i] = rightBatchInput.getVector(i);
                }

                ValueVector rightKeys = rightBatchVectors[rightKeyPos];
                ValueVector.ColumnReader valueIterator = rightKeys.reader();
                while(valueIterator.hasNext()) {
                    int rightCursor = valueIterator.cursor();
                    NullableUInt8Holder valueHolder = valueIterator.next();
                    assert valueHolder.isSet == 1;

                    long rightKey = valueHolder.value;
                    int index = hashTable.indexOf(rightKey);
                    // A key that is absent from the table means no left row can match, so the row
                    // is skipped.
                    if (index >= 0) {
                        IntArrayList values = hashTable.indexGet(index);
                        // Steps by two over the flat pairs: values.get(i) is the left batch index
                        // and values.get(i + 1) is the row cursor. With [0, 3, 1, 0], the
                        // candidates are batch 0 row 3 and batch 1 row 0.
                        for (int i = 0; i < values.size(); i += 2) {
                            ValueVector[] leftBatchVectors = leftVectors[values.get(i)];
                            ValueVector leftKeys = leftBatchVectors[leftKeyPos];

                            int leftCursor = values.get(i + 1);
                            // The table lookup only selects candidates; the condition's equality
                            // checker decides whether the two rows actually join, and each
                            // accepted pair emits one projected tuple.
                            if (equalitor.matches(leftKeys, leftCursor, rightKeys, rightCursor)) {
                                collector.uploadTo(projection.projectPair(leftBatchVectors, leftCursor, rightBatchVectors, rightCursor, reusableTuple));
                            }
                        }
                    }
                }
            }

            report.markProbeStop();
        }

        private ValueVector[][] collectLeftVectors(PacketGroup tuplesPartition) {
            // One row per batch (count()) by the field count, so every batch is assumed to have
            // the same number of fields.
            ValueVector[][] vectors = new ValueVector[tuplesPartition.count()][tuplesPartition.getFields().length];
            Iterator<Packet> collectionIt = tuplesPartition.iterator();
            int i = 0;
            while (collectionIt.hasNext()) {
                ValueVector[] batchVectors = vectors[i];
                Packet batchInput = collectionIt.next();
                for (int j = 0; j < batchVectors.length; j++) {
                    batchVectors[j] = batchInput.getVector(j);
                }
                i++;
            }

            return vectors;
        }

        /**
         * Finalises the collector only when no cancellation was requested, but copies the
         * collector's packet count and uploaded bytes into the report in either case.
         */
        void finish() {
            if (!taskStatus.isCancelRequested()) {
                collector.finish();
            }

            report.setTuplesOutCount(collector.getPacketCount());
            report.setTuplesOutSize(collector.getBytesUploaded());
        }

        /**
         * The null checks let close run even when initialize failed before the collector or the
         * table existed. Clearing and nulling the table leaves the build side unreachable from
         * this worker.
         */
        void close() {
            if (collector != null) {
                collector.close();
            }

            if (hashTable != null) {
                hashTable.clear();
            }

            hashTable = null;
        }
    }

    /**
     * Aggregates per-worker HashJoinStats; newWorkerReport appends each stats object it creates to
     * workers. The stream constructor reads workers after the superclass fields and writeTo writes
     * them in the same place, so both must keep that order.
     */
    public static class HashJoinReport extends JoinReport<HashJoinStats> {

        public HashJoinReport() {
            super();
        }

        public HashJoinReport(StreamInput in) throws IOException {
            super(in);
            workers.addAll(in.readCollectionAsList(HashJoinStats::new));
        }

        @Override
        HashJoinStats newWorkerReport() {
            HashJoinStats workerReport = new HashJoinStats();
            workers.add(workerReport);
            return workerReport;
        }

        /**
         * Integer mean over all workers, and zero workers give 0 instead of a division by zero.
         * Example: 10 ms and 15 ms give 25 / 2 = 12.
         */
        long avgBuildTookMillis() {
            return workers.size() == 0 ? 0 : workers.stream().mapToLong(HashJoinStats::getBuildTookMillis).sum() / workers.size();
        }

        long avgProbeTookMillis() {
            return workers.size() == 0 ? 0 : workers.stream().mapToLong(HashJoinStats::getProbeTookMillis).sum() / workers.size();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workers);
        }

        @Override
        protected XContentBuilder writeXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder = super.writeXContent(builder, params);
            builder.humanReadableField("avg_build_took_in_millis", "avg_build_took",
                    new TimeValue(avgBuildTookMillis()));
            builder.humanReadableField("avg_probe_took_in_millis", "avg_probe_took",
                    new TimeValue(avgProbeTookMillis()));
            return builder;
        }
    }

    /**
     * Holds wall-clock milliseconds for the build and probe phases; each duration is stop minus
     * start, so a worker whose run was skipped reports 0 for both.
     */
    public static class HashJoinStats extends JoinReport.WorkerReport {
        private long buildStart;
        private long probeStart;
        private long buildStop;
        private long probeStop;

        public HashJoinStats() {
            super();
        }

        /**
         * Reads in the order build start, build stop, probe start, probe stop, which matches
         * writeTo but not the field declaration order.
         */
        public HashJoinStats(StreamInput in) throws IOException {
            super(in);
            this.buildStart = in.readLong();
            this.buildStop = in.readLong();
            this.probeStart = in.readLong();
            this.probeStop = in.readLong();
        }

        public void markBuildStart() {
            this.buildStart = System.currentTimeMillis();
        }

        long getBuildStart() {
            return buildStart;
        }

        void markProbeStart() {
            this.probeStart = System.currentTimeMillis();
        }

        long getProbeStart() {
            return probeStart;
        }

        void markBuildStop() {
            this.buildStop = System.currentTimeMillis();
        }

        long getBuildStop() {
            return buildStop;
        }

        void markProbeStop() {
            this.probeStop = System.currentTimeMillis();
        }

        long getProbeStop() {
            return probeStop;
        }

        /**
         * When a build loop is cut short by cancellation, this still measures the partial phase.
         */
        long getBuildTookMillis() {
            return this.buildStop - this.buildStart;
        }

        long getProbeTookMillis() {
            return this.probeStop - this.probeStart;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeLong(this.buildStart);
            out.writeLong(this.buildStop);
            out.writeLong(this.probeStart);
            out.writeLong(this.probeStop);
        }

        @Override
        protected XContentBuilder writeXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.writeXContent(builder, params);
            builder.humanReadableField("build_took_in_millis", "build_took",
                    new TimeValue(getBuildTookMillis()));
            builder.field("build_start_in_millis", getBuildStart());
            builder.field("build_stop_in_millis", getBuildStop());
            builder.humanReadableField("probe_took_in_millis", "probe_took",
                    new TimeValue(getProbeTookMillis()));
            builder.field("probe_start_in_millis", getProbeStart());
            builder.field("probe_stop_in_millis", getProbeStop());
            return builder;
        }
    }
}
