package io.siren.federate.core.join;

import io.siren.federate.core.data.tuple.collector.CollectorManager;
import io.siren.federate.core.data.tuple.batch.Partition;
import io.siren.federate.core.data.tuple.batch.PartitionSet;
import io.siren.federate.core.data.tuple.batch.TupleBatch;
import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TimeoutJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs the merge join of each left batch with each batch of the right partition with the same key in parallel.
 *
 * To optimize this, it will keep only one callback for all batch joins, and the callback only be invoked
 * once all batch join tasks are finished.
 *
 * Also, perform checking for timeout issue by calling {@link TimeoutJob.TimeoutCheck} utility.
 */
class MergeJoinTask extends TimeoutJob<TaskContext>.TimeoutTask<JoinTask.JoinReport> {

    // reference to the  MergeJoin
    final MergeJoin outer;

    MergeJoinTask(MergeJoin outer, JoinTask.JoinReport report) {
        // Qualified superclass constructor call; the MergeJoin supplies the enclosing TimeoutJob
        // instance.
        outer.super(report);
        this.outer = outer;
    }

    @Override
    protected void doExecute() {
        // reference to collector manager
        CollectorManager collectorManager = outer.getTupleCollector();
        // reference to task report
        JoinTask.JoinReport report = (JoinTask.JoinReport) outer.getTimeoutReport();
        // reference to timeout check
        final TimeoutJob<TaskContext>.TimeoutCheck taskStatus = createTimeoutCheck();

        long startTimestamp = System.nanoTime();
        outer.logger3.debug("[{}][{}] Start execution of task", ((Job) outer).getJobId(), outer.getJobName());
        try {
            // reference to left and right partition sets
            final PartitionSet leftPartitions = outer.getLeftTuples();
            final PartitionSet rightPartitions = outer.getRightTuples();

            // return early if either sets are empty to do nothing
            if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                // The finally block still records counts and the timeout flag.
                return;
            }

            // a list to hold all the batch future
            List<CompletableFuture> completableFutures = new ArrayList<>();
            startTimestamp = System.nanoTime();

            // traverse the left partition set
            for (Iterator<? extends Partition> leftPartitionIterator = leftPartitions.getPartitions().iterator();
                 leftPartitionIterator.hasNext(); ) {
                // retrieve the left partition
                Partition leftPartition = leftPartitionIterator.next();
                // traverse the batches inside the partition
                for (Partition.PartitionBatchIterator leftBatchIterator = leftPartition.iterator(); leftBatchIterator
                        .hasNext(); ) {

                    TupleBatch leftBatch = leftBatchIterator.next();
                    // retrieve the corresponding right partition based on left key
                    rightPartitions.getPartition(leftPartition.getKey()).ifPresent(
                            rightPartition -> {
                                for (Partition.PartitionBatchIterator rightBatchIterator = rightPartition.iterator();
                                     rightBatchIterator.hasNext(); ) {
                                    TupleBatch rightBatch = rightBatchIterator.next();
                                   MergeJoin.BatchMergeJoin batchMergeJoin = new MergeJoin.BatchMergeJoin(
                                           ((Job) outer).getJobId(), outer.getJobName(), collectorManager, outer.getCondition(),
                                           outer.createProjection(), leftBatch, rightBatch, report, taskStatus);
                                   completableFutures.add(CompletableFuture.runAsync(batchMergeJoin, outer.getThreadPool()
                                            .executor("federate.task.worker")));
                                }
                            }
                    );
                }
            }
            // allOf completes only after every batch join has finished. It completes exceptionally
            // if any one of them failed.
            CompletableFuture allOf = CompletableFuture.allOf(completableFutures.toArray(
                    new CompletableFuture[completableFutures.size()]));

            // add callback when all jobs are complete
            CompletableFuture flush = allOf.whenCompleteAsync(
                    (result, error) -> {
                        // Runs on success and on failure alike. A timeout skips the commit, and a
                        // failure still surfaces from flush.join().
                        if (!taskStatus.isTimedOut()) {
                            collectorManager.commit();
                        }
                    }, outer.getThreadPool().executor("federate.task.worker"));
                    // wait for the callback to finish
                    flush.join();

        } catch (Throwable e) {
            if (e instanceof CompletionException) {
                // Unwrapping keeps the batch join's own TaskException or IOException as the cause.
                e = e.getCause();
            }
            throw new TaskException(((Job) outer).getJobId(), outer.getJobName(), "Could not compute parallel merge join", e);
        } finally {
            final long millisTook = System.nanoTime() / 1_000_000 - startTimestamp / 1_000_000;
            report.setJoinTook(millisTook);
            report.addTuplesOut(collectorManager.getTuplesOut());
            report.addTuplesOutSize(collectorManager.getTuplesOutSize());
            // A timeout discards all collected output, including batch joins that did commit.
            if (taskStatus.isTimedOut()) {
                collectorManager.discard();
                report.setTimedOut(true);
            }
            outer.logger3.debug("[{}][{}] Collected {} tuples", ((Job) outer).getJobId(), outer.getJobName(), report.getTuplesOut());
        }
    }
}
