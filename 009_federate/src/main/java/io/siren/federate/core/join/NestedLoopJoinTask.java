/*
 * Joins two partitioned tuple sets by comparing every tuple of a left batch with every tuple of a
 * right batch from the partition with the same key. One BatchNestedLoopJoin per (left batch, right
 * batch) pair runs on the "federate.task.worker" executor. Each one opens its own collector from
 * the shared CollectorManager, projects pairs that pass the join condition's equality test, then
 * flushes and closes that collector. The task waits for all of them and then either finishes or
 * cancels the manager depending on the shared timeout check. It records the join time and tuple
 * counts in a JoinReport.
 */
package io.siren.federate.core.join;

import io.siren.federate.core.plan.operator.join.JoinCondition;
import io.siren.federate.core.schema.tuple.Tuple;
import io.siren.federate.core.schema.tuple.collector.Collector;
import io.siren.federate.core.schema.tuple.collector.CollectorManager;
import io.siren.federate.core.schema.tuple.partition.Partition;
import io.siren.federate.core.schema.tuple.partition.PartitionSet;
import io.siren.federate.core.schema.tuple.partition.TupleBatch;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimeoutJob;
import io.siren.federate.core.task.TimeoutReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class NestedLoopJoinTask extends JoinTask {

    public NestedLoopJoinTask(String jobId) {
        super(jobId);
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
    }

    @Override
    protected TimeoutTask<JoinReport> createTask() {
        return new TimeoutTask<JoinReport>((JoinReport) getTimeoutReport()) {

            @Override
            protected void doExecute() {
                CollectorManager collectorManager = getTupleCollector();
                JoinReport report = (JoinReport) getTimeoutReport();
                TimeoutCheck taskStatus = createTimeoutCheck();
                // Set before the emptiness check, so an early return still reports the time
                // elapsed since this point.
                long startTimestamp = System.nanoTime();

                logger.debug("[{}][{}] Start execution of task", getJobId(), getJobName());

                try {
                    PartitionSet leftPartitions = getLeftTuples();
                    PartitionSet rightPartitions = getRightTuples();

                    if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                        return;
                    }

                    // One future per batch pair, e.g. 3 left batches against a matching partition
                    // of 4 right batches give 12 futures.
                    List<CompletableFuture> completableFutures = new ArrayList<>();

                    startTimestamp = System.nanoTime();
                    Iterator<? extends Partition> leftPartitionIterator = leftPartitions.getPartitions().iterator();
                    while (leftPartitionIterator.hasNext()) {
                        Partition leftPartition = leftPartitionIterator.next();
                        Partition.PartitionBatchIterator leftBatchIterator = leftPartition.batchIterator();
                        while (leftBatchIterator.hasNext()) {
                            TupleBatch leftBatch = leftBatchIterator.next();
                            // The lookup runs once per left batch. A left partition without a
                            // matching right partition yields no work. All units share this one
                            // TimeoutCheck.
                            rightPartitions.findPartition(leftPartition.getKey()).ifPresent(rightPartition -> {
                                Partition.PartitionBatchIterator rightBatchIterator = rightPartition.batchIterator();
                                while (rightBatchIterator.hasNext()) {
                                    TupleBatch rightBatch = rightBatchIterator.next();
                                    BatchNestedLoopJoin batchNestedLoopJoin = new BatchNestedLoopJoin(
                                            getJobId(),
                                            getJobName(),
                                            collectorManager,
                                            getCondition(),
                                            createProjection(),
                                            leftBatch,
                                            rightBatch,
                                            report,
                                            taskStatus);
                                    completableFutures.add(CompletableFuture.runAsync(batchNestedLoopJoin, getThreadPool().executor("federate.task.worker")));
                                }
                            });
                        }
                    }

                    CompletableFuture allOf = CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[completableFutures.size()]));
                    // The callback runs whether the joins succeeded or failed. Failures then
                    // surface from join and are unwrapped in the catch.
                    CompletableFuture flush = allOf.whenCompleteAsync((result, error) -> {
                               if (!taskStatus.isTimedOut()) {
                                   collectorManager.finish();
                               }
                            }, getThreadPool().executor("federate.task.worker"));

                    flush.join();
                } catch (Throwable e) {
                    if (e instanceof CompletionException) {
                        e = e.getCause();
                    }
                    throw new TaskException(getJobId(), getJobName(), "Could not compute parallel nested loop join", e);
                } finally {
                    // Cut to milliseconds before subtracting, so sub-millisecond differences can
                    // round to 0 or 1.
                    report.setJoinTook((System.nanoTime() / 1000000) - (startTimestamp / 1000000));
                    report.addTuplesOut(collectorManager.getTuplesOut());
                    report.addTuplesOutSize(collectorManager.getTuplesOutSize());
                    if (taskStatus.isTimedOut()) {
                        collectorManager.cancel();
                        report.setTimedOut(true);
                    }
                    logger.debug("[{}][{}] Collected {} tuples", getJobId(), getJobName(), report.getTuplesOut());
                }
            }

        };
    }

    @Override
    protected TimeLimitedListener createListener(TaskReport taskReport) {
        return new TimeLimitedListener((TimeoutReport) taskReport) {
            @Override
            public void finish() {
                super.finish();
                JoinReport report = (JoinReport) getReport();
                logger.debug("[{}][{}] Completed in {} ms", getJobId(), getJobName(), report.getDurationMillis());
            }
        };
    }

    /**
     * Joins a single pair of batches and writes its results through its own collector.
     */
    static class BatchNestedLoopJoin implements Runnable {
        private final String jobId;
        private final String jobType;
        private final CollectorManager collectorManager;
        private Collector collector;
        private final JoinCondition joinCondition;
        private final Projection projection;
        private final TupleBatch left, right;
        private final JoinReport report;
        private final TimeoutJob.TimeoutCheck taskStatus;

        public BatchNestedLoopJoin(String jobId, String type, CollectorManager collectorManager, JoinCondition joinCondition,
                                   Projection projection, TupleBatch left, TupleBatch right, JoinReport report,
                                   TimeoutJob.TimeoutCheck taskStatus) {
            this.jobId = jobId;
            this.jobType = type;
            this.collectorManager = collectorManager;
            this.joinCondition = joinCondition;
            this.projection = projection;
            this.left = left;
            this.right = right;
            this.report = report;
            this.taskStatus = taskStatus;
        }

        void openCollector() {
            collector = collectorManager.open();
        }

        void joinRelations() throws IOException {
            JoinCondition.EqualityTest equalitor = joinCondition.getEqualityTest();

            // The collector is already open at this point, so an empty batch still gets flushed
            // and closed by run.
            if (left.isEmpty() || right.isEmpty()) {
                return;
            }

            TupleBatch.TupleBatchIterator leftIt = left.iterator();
            // The timeout is checked per left tuple. The inner scan of the right batch always runs
            // to the end.
            while (!taskStatus.isTimedOut() && leftIt.hasNext()) {
                Tuple leftTuple = leftIt.next();
                // A fresh iterator is taken for each left tuple because the right batch is
                // rescanned in full each time.
                TupleBatch.TupleBatchIterator rightIt = right.iterator();
                while (rightIt.hasNext()) {
                    Tuple rightTuple = rightIt.next();
                    if (equalitor.test(leftTuple, rightTuple)) {
                        collector.collect(projection.project(leftTuple, rightTuple));
                    }
                }
            }
        }

        void flushCollector() {
            collector.flush();
        }

        void closeCollector() {
            if (collector != null) {
                collector.close();
            }
        }

        @Override
        public void run() {
            try {
                // Skipped entirely once the task has timed out, so no collector is opened and
                // closeCollector sees null.
                if (!taskStatus.isTimedOut()) {
                    openCollector();
                    joinRelations();
                    flushCollector();
                }
            } catch (IOException e) {
                // Only IOException is wrapped. The future completes exceptionally, which fails the
                // task's allOf.
                throw new TaskException(jobId, jobType, "Could not read relations", e);
            } finally {
                closeCollector();
            }
        }
    }
}
