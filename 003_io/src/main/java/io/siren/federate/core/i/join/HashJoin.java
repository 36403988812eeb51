/*
 * Computes a partitioned, parallel inner hash join of two tuple inputs on a long key column. For
 * each left partition that has a right partition under the same key, a PartitionHashJoin worker
 * runs on the worker executor. Each worker builds a hash table from left keys to (batch, tuple)
 * positions, streams the right side against it, tests each candidate pair with the join
 * condition's equalitor, and sends projected pairs to its own collector from the shared
 * TupleCollectorManager. The parallel task waits for every worker and then flushes the manager.
 * Each worker records timings and sizes in its own WorkerReport, which the JobReport keeps for
 * averaging, serialization and XContent output.
 */
package io.siren.federate.core.i.join;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.LongObjectScatterMap;

import io.siren.federate.core.data.cursor.Cursor;
import io.siren.federate.core.data.input.Tuple;
import io.siren.federate.core.input.TupleMetadata;
import io.siren.federate.core.data.input.batch.TupleBatchInput;
import io.siren.federate.core.data.input.batch.TupleBatchesInput;
import io.siren.federate.core.data.input.batch.TuplesInput;
import io.siren.federate.core.data.input.collector.TupleCollector;
import io.siren.federate.core.upload.TupleCollectorManager;
import io.siren.federate.core.planner.operator.join.JoinCondition;
import io.siren.federate.core.task.Report;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.slf4j.Logger;

public class HashJoin extends JoinTask {


    public HashJoin(String jobId) {
        super(jobId);
    }


    @Override
    protected ParallelJoinTask createJoinTask() {
        // The cast assumes getJoinReport returns the report built by createJoinReport below, which
        // is always a JobReport.
        return new ParallelJoinTask<JobReport>(createLeftPartitions(), createRightPartitions(), (JobReport) getJoinReport(), getWorkerExecutor()) {

            @Override
            protected void execute() {

                TupleCollectorManager collectorManager = getTupleCollector();
                Task<TaskInitializationContext>.Status taskStatus = getTaskStatus();

                logger.debug("[{}][{}] Start execution of task", getJobId(), getType());

                try {
                    // When either side has no partitions, no key pair can match, so execution
                    // returns before any worker starts and the manager is never flushed; the
                    // finally block still runs.
                    if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                        return;
                    }
                    // runPartitions submits the workers at once, so they are already running when
                    // the futures come back.
                    List<CompletableFuture> completableFutures = runPartitions(leftPartitions, rightPartitions);
                    // allOf completes only once every worker future has completed, normally or
                    // exceptionally, so the flush callback cannot overlap any worker.
                    CompletableFuture allOf =
                            CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[completableFutures.size()]));
                    CompletableFuture flush = allOf.whenCompleteAsync((o1, o2) -> {
                        if (taskStatus.isRunning() == false) {
                            collectorManager.flush();
                        }
                    }, getWorkerExecutor());
                    // join blocks the calling thread until the flush callback has run. A worker
                    // failure passes through whenCompleteAsync unchanged and surfaces here wrapped
                    // in a CompletionException.
                    flush.join();
                } catch (Throwable e) {
                    Throwable t = e;
                    // Unwrapping makes the new TaskException carry the worker's own exception
                    // (normally its TaskException) as the cause, rather than the
                    // CompletionException wrapper.
                    if (t instanceof CompletionException) {
                        t = t.getCause();
                    }

                    throw new TaskException(getJobId(), getType(), "Could not compute parallel hash join", t);
                } finally {
                    // Workers skip their own flush when the task is aborted, so in that case the
                    // manager is closed and the report is marked completed here.
                    if (taskStatus.isAborted()) {
                        collectorManager.close();
                        report.markCompleted(true);
                    }

                    logger.debug("[{}][{}] Collected {} tuples", getJobId(), getType(), report.getCollectedTuples());
                }

            }

            private List<CompletableFuture> runPartitions(TuplesInput leftPartitions, TuplesInput rightPartitions) {
                List<CompletableFuture> completableFutures = new ArrayList<>();
                // Only partition keys present on both sides produce a worker; a left partition
                // with no right counterpart contributes nothing, as an inner join requires. Each
                // worker receives a fresh WorkerReport appended to the job report, so the report
                // list grows by one entry per matched partition.
                leftPartitions.partitions().forEach(leftPartition -> rightPartitions.getPartition(leftPartition.getKey()).ifPresent(rightPartition -> {
                    PartitionHashJoin partitionHashJoin = new PartitionHashJoin(getJobId(), getType(),
                            leftPartition,
                            rightPartition,
                            getTupleCollector(),
                            getJoinCondition(),
                            getProjection(), this.report.createWorkerReport(), getTaskStatus(), logger);
                    completableFutures.add(CompletableFuture.runAsync(partitionHashJoin, getWorkerExecutor()));
                }));

                return completableFutures;
            }

        };
    }

    @Override
    protected Tracker createStatus(Report taskReport) {
        // Delegates completion to Tracker and then logs the total time taken from the job report.
        return new Tracker((TaskReport) taskReport) {
            @Override
            public void onComplete() {
                super.onComplete();

                ListReport<?> report = (ListReport<?>) getReport();
                logger.debug("[{}][{}] Completed in {} ms", getJobId(), getType(), report.getTookMillis());
            }
        };
    }

    @Override
    protected JobReport createJoinReport() {
        return new JobReport();
    }

    @Override
    protected Report createReport() {
        return createJoinReport();
    }

    @Override
    protected Worker createWorker() {
        return createJoinTask();
    }

    /**
     * Lets probe address any tuple in a batch directly by the index recorded during the build,
     * instead of advancing the cursor sequentially.
     */
    private static class IndexCursor extends Cursor {
        void setIndex(int index) {
            this.position = index;
        }

    }

    /**
     * Joins one pair of matching partitions. run calls initialize, probe and finish in that order:
     * probe reads the hash table and right iterator that initialize creates, and finish reads the
     * collector that initialize opens.
     */
    static class PartitionHashJoin implements Runnable {

        private final String jobId;
        private final String type;
        private final TupleBatchesInput leftBatches;
        private final TupleBatchesInput rightBatches;
        private final TupleCollectorManager collectorManager;
        /**
         * Created in initialize, so each worker has its own collector. It stays null if run never
         * reaches initialize, which is why cleanup checks it.
         */
        private TupleCollector collector;
        private final JoinCondition joinCondition;
        private final Projection projection;
        private final WorkerReport report;
        private final Task<TaskInitializationContext>.Status taskStatus;

        /**
         * Maps each distinct left key to a flat list of (batch index, tuple index) pairs. For
         * example, a key seen at batch 0 tuple 2 and at batch 1 tuple 5 maps to [0, 2, 1, 5].
         */
        private LongObjectScatterMap<IntArrayList> leftHashTable;
        private TupleBatchesInput.BatchIterator rightIterator;

        protected Logger logger;

        PartitionHashJoin(
                String jobId,
                String type,
                TupleBatchesInput leftBatches,
                TupleBatchesInput rightBatches,
                TupleCollectorManager collectorManager,
                JoinCondition joinCondition,
                Projection projection,
                WorkerReport report,
                Task<TaskInitializationContext>.Status taskStatus,
                Logger logger) {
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
                if (taskStatus.isRunning() == false) {
                    report.start();
                    initialize();
                    probe();
                    finish();
                    report.stop();
                }
            } catch (Throwable t) {
                // Any failure, including an IOException from build or probe, is wrapped here.
                // runAsync turns it into an exceptional completion that execute observes through
                // allOf.
                throw new TaskException(jobId, type, "Unexpected error during execution of hash join task worker", t);
            } finally {
                // Runs on success and on failure, so the collector is closed and the table
                // released even when probing throws.
                cleanup();
            }
        }

        void initialize() throws IOException {
            collector = collectorManager.createCollector();
            TupleMetadata leftSchema = leftBatches.getSchema();
            int leftTupleCount = leftBatches.getTupleCount();
            report.setLeftTupleCount(leftTupleCount);
            // Sizes are estimated as tuple count times the schema's per-tuple size; for example,
            // 1000 tuples of 16 bytes are reported as 16000.
            long leftBytes = leftTupleCount * leftSchema.getTupleSize();
            report.setLeftBytes(leftBytes);

            TupleMetadata rightSchema = rightBatches.getSchema();
            int rightTupleCount = rightBatches.getTupleCount();
            report.setRightTupleCount(rightTupleCount);
            long rightBytes = rightTupleCount * rightSchema.getTupleSize();
            report.setRightBytes(rightBytes);
            // let the client know in on which thread we started
            report.setThreadId(Thread.currentThread().getId());


            buildHashTable();
            //we do not build the index for right side
            rightIterator = rightBatches.batchIterator();
        }

        private void buildHashTable() throws IOException {
            report.startBuild();

            int leftKeyPos = joinCondition.getLeftKeyPosition();

            // Presized to the left tuple count, which is the largest possible number of distinct
            // keys, so insertion never needs a rehash.
            leftHashTable = new LongObjectScatterMap<>(leftBatches.getTupleCount());
            TupleBatchesInput.BatchIterator leftBatchesIterator = leftBatches.batchIterator();
            int leftBatchIndex = 0;
            while (leftBatchesIterator.hasNext()) {
                TupleBatchInput leftBatchInput = leftBatchesIterator.next();

                TupleBatchInput.TupleIterator leftBatchIterator = leftBatchInput.tupleIterator();
                int leftTupleIndex = 0;
                while (leftBatchIterator.hasNext()) {
                    long leftKey = leftBatchIterator.next().getLong(leftKeyPos);
                    // HPPC's indexOf returns a negative value for an absent key. indexInsert takes
                    // that negative value, and ~ turns it into the real slot (for example, -4
                    // becomes 3), so indexGet below works for both new and existing keys.
                    int leftKeyIndex = leftHashTable.indexOf(leftKey);
                    if (leftKeyIndex < 0) {
                        leftHashTable.indexInsert(leftKeyIndex, leftKey, new IntArrayList());
                        leftKeyIndex = ~leftKeyIndex;
                    }
                    IntArrayList intList = leftHashTable.indexGet(leftKeyIndex);
                    // The batch index and tuple index are appended as adjacent entries, so every
                    // list has even length, which probe relies on when it steps by 2.
                    intList.add(leftBatchIndex);
                    intList.add(leftTupleIndex);
                    // leftTupleIndex restarts at 0 for each batch, so it is a position within the
                    // batch. leftBatchIndex numbers batches in iteration order.
                    leftTupleIndex++;
                }
                leftBatchIndex++;
            }
            report.stopBuild();
        }

        void probe() throws IOException {
            IndexCursor cursor = new IndexCursor();
            JoinCondition.Equalitor equalitor = joinCondition.getEqualitor();
            int rightKeyPos = joinCondition.getRightKeyPosition();

            // Materializes the left batches so that the batch index stored in the table can serve
            // as a list index. This relies on batchIterator yielding batches in the same order as
            // during buildHashTable.
            List<TupleBatchInput> leftBatchesList = collectBatches(leftBatches);

            report.startProbe();
            // The status is checked once per right batch, so a status change takes effect only
            // between batches, not within one.
            while(taskStatus.isRunning() == false && rightIterator.hasNext()) {
                TupleBatchInput.TupleIterator rightTupleIterator = rightIterator.next().tupleIterator();
                while (rightTupleIterator.hasNext()) {
                    Tuple rightTuple = rightTupleIterator.next();
                    // A right key missing from the table gives a negative index, and that right
                    // tuple yields no output.
                    int index = leftHashTable.indexOf((rightTuple.getLong(rightKeyPos)));
                    if (index >= 0) {
                        IntArrayList values = leftHashTable.indexGet(index);
                        // Even positions hold batch indices and odd positions hold tuple indices;
                        // this matches the layout written in buildHashTable.
                        for (int i = 0; i < values.size(); i+=2) {
                            cursor.setIndex(values.get(i+1));
                            Tuple leftTuple = leftBatchesList.get(values.get(i)).tupleAt(cursor);
                            // The hash lookup matches only on the long key, so the equalitor
                            // decides which candidate pairs are emitted. One right tuple can
                            // produce anywhere from zero outputs up to one per left tuple sharing
                            // its key.
                            if (equalitor.test(leftTuple, rightTuple)) {
                                collector.add(projection.project(leftTuple, rightTuple));
                            }
                        }
                    }
                }
            }
            report.stopProbe();
        }

        private List<TupleBatchInput> collectBatches(TupleBatchesInput tuplesPartition) {
            List<TupleBatchInput> batches = new ArrayList<>();
            TupleBatchesInput.BatchIterator tupleCollectionIterator = tuplesPartition.batchIterator();
            while (tupleCollectionIterator.hasNext()) {
                batches.add(tupleCollectionIterator.next());
            }
            return batches;
        }

        void finish() {
            // On abort the flush is skipped and execute's finally block closes the manager
            // instead. Output counts are recorded in either case.
            if (!taskStatus.isAborted()) {
                collector.flush();
            }

            report.setOutputTupleCount(collector.getTupleCount());
            report.setOutputBytes(collector.getBytes());
        }

        void cleanup() {
            if (collector != null) {
                collector.close();
            }

            if (leftHashTable != null) {
                // Clearing and dropping the table releases the build side once the worker is done.
                leftHashTable.clear();
            }
            leftHashTable = null;
        }
    }

    /**
     * Report about job progress containing information about each partition parallel join operation
     */
    public static class JobReport extends ListReport<WorkerReport> {

        @Override
        WorkerReport createWorkerReport() {
            WorkerReport workerReport = new WorkerReport();
            workerReports.add(workerReport);
            return workerReport;
        }

        public long getAvgBuildTook() {
            // Integer average over the workers, with 0 when there are none. For example, build
            // times of 10 and 15 ms give 25 / 2 = 12.
            return workerReports.size() == 0 ? 0l : workerReports.stream().mapToLong(workerReport -> workerReport.getBuildTook()).sum() / workerReports.size();
        }

        public long getAvgProbeTook() {
            return workerReports.size() == 0 ? 0l : workerReports.stream().mapToLong(workerReport -> workerReport.getProbeTook()).sum() / workerReports.size();
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);

            // Worker reports are read after the base fields, matching the order writeTo writes
            // them; read reports are appended to any already in the list.
            workerReports.addAll(in.readStreamableList(WorkerReport::new));
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeStreamableList(workerReports);
        }

        @Override
        protected XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder = super.innerToXContent(builder, params);
            builder.humanReadableField("avg_build_took_in_millis", "avg_build_took", new TimeValue(getAvgBuildTook()));
            builder.humanReadableField("avg_probe_took_in_millis", "avg_probe_took", new TimeValue(getAvgProbeTook()));
            return builder;
        }
    }

    /**
     * Report about parallel hash join operation containing statistical information regarding operator execution like number of processed
     * tuples, produced bytes, timing of worker's sub-operations like probing or building hash table.
     */
    public static class WorkerReport extends ListReport.BaseReport {
        /**
         * Wall-clock milliseconds from System.currentTimeMillis. Each took value is stop minus
         * start; for example, a build that starts at 1000 and stops at 1250 reports 250.
         */
        private long buildStart;
        private long probeStart;
        private long buildStop;
        private long probeStop;

        public void startBuild() {
            this.buildStart = System.currentTimeMillis();
        }

        public long getBuildStart() {
            return buildStart;
        }

        public void startProbe() {
            this.probeStart = System.currentTimeMillis();
        }

        public long getProbeStart() {
            return probeStart;
        }

        public void stopBuild() {
            buildStop = System.currentTimeMillis();
        }

        public long getBuildStop() {
            return buildStop;
        }

        public void stopProbe() {
            this.probeStop = System.currentTimeMillis();
        }

        public long getProbeStop() {
            return probeStop;
        }

        public long getBuildTook() {
            return this.buildStop - this.buildStart;
        }

        public long getProbeTook() {
            return this.probeStop - this.probeStart;
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            // The read order (build start, build stop, probe start, probe stop) must match writeTo
            // exactly, and it differs from the field declaration order.
            this.buildStart = in.readLong();
            this.buildStop = in.readLong();
            this.probeStart = in.readLong();
            this.probeStop = in.readLong();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeLong(buildStart);
            out.writeLong(buildStop);
            out.writeLong(probeStart);
            out.writeLong(probeStop);
        }

        @Override
        protected XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.innerToXContent(builder, params);

            builder.humanReadableField("build_took_in_millis", "build_took", new TimeValue(getBuildTook()));
            builder.field("build_start_in_millis", getBuildStart());
            builder.field("build_stop_in_millis", getBuildStop());
            builder.humanReadableField("probe_took_in_millis", "probe_took", new TimeValue(getProbeTook()));
            builder.field("probe_start_in_millis", getProbeStart());
            builder.field("probe_stop_in_millis", getProbeStop());

            return builder;
        }
    }
}
