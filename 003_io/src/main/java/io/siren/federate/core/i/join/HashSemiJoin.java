/*
 * Computes a partitioned, parallel left semi join: each left tuple whose long key occurs anywhere
 * in the matching right partition is emitted once, projected from the left tuple alone. Task
 * setup, partition pairing, waiting, flushing and abort handling follow the same flow as HashJoin,
 * and the timings go into HashJoin.JobReport and HashJoin.WorkerReport. The roles are swapped:
 * each PartitionHashSemiJoin first collects the distinct right keys into a set and then streams
 * the left batches against it. The left side therefore never needs a positional index.
 */
package io.siren.federate.core.i.join;

import com.carrotsearch.hppc.LongScatterSet;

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

import org.slf4j.Logger;

public class HashSemiJoin extends JoinTask {

    public HashSemiJoin(String jobId) {
        super(jobId);
    }

    @Override
    protected ParallelJoinTask createJoinTask() {
        // The cast assumes getJoinReport returns the HashJoin.JobReport built by createJoinReport
        // below.
        return new ParallelJoinTask<HashJoin.JobReport>(createLeftPartitions(), createRightPartitions(), (HashJoin.JobReport) getJoinReport(), getWorkerExecutor()) {

            @Override
            protected void execute() {

                TupleCollectorManager collectorManager = getTupleCollector();
                Task<TaskInitializationContext>.Status taskStatus = getTaskStatus();

                logger.debug("[{}][{}] Start execution of task", getJobId(), getType());

                try {
                    // An empty side means nothing can match, so no worker starts and no flush
                    // happens.
                    if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                        return;
                    }
                    List<CompletableFuture> completableFutures = runPartitions(leftPartitions, rightPartitions);
                    CompletableFuture allOf =
                            CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[completableFutures.size()]));
                    // The flush callback runs only after allOf has seen every worker complete, so
                    // it cannot race a worker still adding tuples.
                    CompletableFuture flush = allOf.whenCompleteAsync((o1, o2) -> {
                        if (taskStatus.isRunning() == false) {
                            collectorManager.flush();
                        }
                    }, getWorkerExecutor());
                    flush.join();
                } catch (Throwable e) {
                    Throwable t = e;
                    // Unwrapping exposes the worker's own exception as the cause of the new
                    // TaskException.
                    if (t instanceof CompletionException) {
                        t = t.getCause();
                    }

                    throw new TaskException(getJobId(), getType(), "Could not compute parallel hash join", t);
                } finally {
                    // Workers skip their flush on abort, so the manager is closed here instead.
                    if (taskStatus.isAborted()) {
                        collectorManager.close();
                        report.markCompleted(true);
                    }

                    logger.debug("[{}][{}] Collected {} tuples", getJobId(), getType(), report.getCollectedTuples());
                }

            }

            private List<CompletableFuture> runPartitions(TuplesInput leftPartitions, TuplesInput rightPartitions) {
                List<CompletableFuture> completableFutures = new ArrayList<>();
                // Partition keys missing from the right side produce no worker, so the left tuples
                // of those partitions are never emitted. Each worker gets its own WorkerReport in
                // the shared job report.
                leftPartitions.partitions().forEach(leftPartition -> rightPartitions.getPartition(leftPartition.getKey()).ifPresent(rightPartition -> {
                    PartitionHashSemiJoin partitionHashSemiJoin = new PartitionHashSemiJoin(getJobId(), getType(),
                            leftPartition,
                            rightPartition,
                            getTupleCollector(),
                            getJoinCondition(),
                            getProjection(), this.report.createWorkerReport(), getTaskStatus(), logger);
                    completableFutures.add(CompletableFuture.runAsync(partitionHashSemiJoin, getWorkerExecutor()));
                }));

                return completableFutures;
            }

        };
    }

    @Override
    protected Tracker createStatus(Report taskReport) {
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
    protected HashJoin.JobReport createJoinReport() {
        return new HashJoin.JobReport();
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
     * Semi-joins one matching partition pair. initialize must run before probe, because probe
     * reads the key set and the left iterator that initialize creates.
     */
    static class PartitionHashSemiJoin implements Runnable {

        private final String jobId;
        private final String type;
        private final TupleBatchesInput leftBatches;
        private final TupleBatchesInput rightBatches;
        private final TupleCollectorManager collectorManager;
        private TupleCollector collector;
        private final JoinCondition joinCondition;
        private final Projection projection;
        private final HashJoin.WorkerReport report;
        private final Task<TaskInitializationContext>.Status taskStatus;

        /**
         * Holds only distinct right keys and discards how often each occurs, so a left tuple is
         * emitted at most once however many right tuples share its key.
         */
        private LongScatterSet rightKeySet;
        private TupleBatchesInput.BatchIterator leftIterator;

        protected Logger logger;

        PartitionHashSemiJoin(
                String jobId,
                String type,
                TupleBatchesInput leftBatches,
                TupleBatchesInput rightBatches,
                TupleCollectorManager collectorManager,
                JoinCondition joinCondition,
                Projection projection,
                HashJoin.WorkerReport report,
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
                // Wrapped failures make the future complete exceptionally, and execute reports
                // them through join.
                throw new TaskException(jobId, type, "Unexpected error during execution of hash join task worker", t);
            } finally {
                // Always closes the collector, if one was created, and releases the key set, even
                // after a failure.
                cleanup();
            }
        }

        void initialize() throws IOException {
            collector = collectorManager.createCollector();
            TupleMetadata leftSchema = leftBatches.getSchema();
            int leftTupleCount = leftBatches.getTupleCount();
            report.setLeftTupleCount(leftTupleCount);
            // Size estimate: tuple count times per-tuple size; for example, 500 tuples of 8 bytes
            // give 4000.
            long leftBytes = leftTupleCount * leftSchema.getTupleSize();
            report.setLeftBytes(leftBytes);

            TupleMetadata rightSchema = rightBatches.getSchema();
            int rightTupleCount = rightBatches.getTupleCount();
            report.setRightTupleCount(rightTupleCount);
            long rightBytes = rightTupleCount * rightSchema.getTupleSize();
            report.setRightBytes(rightBytes);
            // let the client know in on which thread we started
            report.setThreadId(Thread.currentThread().getId());

            buildKeySet();

            // The left side is not indexed; probe walks these batches exactly once.
            leftIterator = leftBatches.batchIterator();
        }

        private void buildKeySet() throws IOException {
            report.startBuild();

            int rightKeyPos = joinCondition.getRightKeyPosition();

            // Presized to the right tuple count, the maximum number of distinct keys.
            rightKeySet = new LongScatterSet(rightBatches.getTupleCount());
            TupleBatchesInput.BatchIterator rightBatchesIterator = rightBatches.batchIterator();
            while (rightBatchesIterator.hasNext()) {
                TupleBatchInput rightBatchInput = rightBatchesIterator.next();

                TupleBatchInput.TupleIterator rightBatchIterator = rightBatchInput.tupleIterator();
                while (rightBatchIterator.hasNext()) {
                    long rightKey = rightBatchIterator.next().getLong(rightKeyPos);
                    // A negative indexOf means the key is absent, so only first occurrences are
                    // inserted. For example, right keys 5, 5, 9 leave the set {5, 9}.
                    int rightKeyIndex = rightKeySet.indexOf(rightKey);
                    if (rightKeyIndex < 0) {
                        rightKeySet.indexInsert(rightKeyIndex, rightKey);
                    }
                }
            }
            report.stopBuild();
        }

        void probe() throws IOException {
            int leftKeyPos = joinCondition.getLeftKeyPosition();
            report.startProbe();
            // The status is checked once per left batch, so a status change takes effect only
            // between batches.
            while(taskStatus.isRunning() == false && leftIterator.hasNext()) {
                TupleBatchInput.TupleIterator leftTupleIterator = leftIterator.next().tupleIterator();
                while (leftTupleIterator.hasNext()) {
                    Tuple leftTuple = leftTupleIterator.next();
                    // Set membership alone decides the output; unlike HashJoin there is no
                    // equalitor test, and the projection receives only the left tuple.
                    int index = rightKeySet.indexOf((leftTuple.getLong(leftKeyPos)));
                    if (index >= 0) {
                        collector.add(projection.project(leftTuple));
                    }
                }
            }
            report.stopProbe();
        }

        void finish() {
            // Skipped on abort, where execute closes the manager instead. The output counts are
            // set regardless.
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

            if (rightKeySet != null) {
                rightKeySet.clear();
            }
            rightKeySet = null;
        }
    }


}
