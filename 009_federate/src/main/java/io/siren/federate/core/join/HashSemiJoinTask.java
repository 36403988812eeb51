package io.siren.federate.core.join;

import io.siren.federate.core.data.tuple.collector.CollectorManager;
import io.siren.federate.core.data.tuple.batch.PartitionSet;
import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TimeoutJob;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs the hash semi join of each pair of left and right partitions with the same key in parallel.
 *
 * To optimize this, it will keep only one callback for all partition joins, and the callback only be invoked
 * once all partition join tasks are finished.
 *
 * Also, perform checking for timeout issue by calling {@link TimeoutJob.TimeoutCheck} utility.
 */
class HashSemiJoinTask extends TimeoutJob<TaskContext>.TimeoutTask<HashJoinTask.HashJoinReport> {

   // reference to the Hash semi join algorithm
    final HashSemiJoin outer;

    HashSemiJoinTask(HashSemiJoin outer, HashJoinTask.HashJoinReport report) {
        // Qualified superclass constructor call. TimeoutTask is an inner class, so the
        // HashSemiJoin supplies its enclosing TimeoutJob instance.
        outer.super(report);
        this.outer = outer;
    }

    @Override
    protected void doExecute() {
        // reference to collector manager
        CollectorManager collectorManager = outer.getTupleCollector();
        // reference to task report
        HashJoinTask.HashJoinReport report = (HashJoinTask.HashJoinReport) outer.getTimeoutReport();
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
                // The finally block still runs and records tuple counts and the timeout flag.
                return;
            }

            startTimestamp = System.nanoTime();
            // a list to hold all the batch future
            List<CompletableFuture> completableFutures = runPartitionJoins(leftPartitions, rightPartitions);

            // allOf completes only after every partition join has finished. It completes
            // exceptionally if any one of them failed.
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
                // join() wraps failures in CompletionException. Unwrapping keeps the partition's
                // own TaskException or IOException as the cause.
                e = e.getCause();
            }
            throw new TaskException(((Job) outer).getJobId(), outer.getJobName(), "Could not compute parallel hash join", e);
        } finally {
            final long millisTook = System.nanoTime() / 1_000_000 - startTimestamp / 1_000_000;
            report.setJoinTook(millisTook);
            report.addTuplesOut(collectorManager.getTuplesOut());
            report.addTuplesOutSize(collectorManager.getTuplesOutSize());
            // A timed-out run discards everything collected, including partitions that did commit.
            if (taskStatus.isTimedOut()) {
                collectorManager.discard();
                report.setTimedOut(true);
            }
            outer.logger3.debug("[{}][{}] Collected {} tuples", ((Job) outer).getJobId(), outer.getJobName(), report.getTuplesOut());
        }
    }

    /**
     * A left partition with no right partition of the same key starts no work and produces no
     * output. Each started pair gets its own projection and timeout check but shares the report.
     * The batch count therefore counts partition pairs, not tuple batches.
     */
    private List<CompletableFuture> runPartitionJoins(PartitionSet leftPartitions, PartitionSet rightPartitions) {
        // a list to hold all the batch future
        List<CompletableFuture> completableFutures = new ArrayList<>();

        // process the left partitions
        leftPartitions.getPartitions().forEach(
                leftPartition -> {
                    // get the corresponding right hand side partition
                    rightPartitions.getPartition(leftPartition.getKey()).ifPresent(
                            rightPartition -> {
                                // perform join on the partitions in the background
                                HashSemiJoin.PartitionHashSemiJoin partitionHashSemiJoin = new HashSemiJoin.PartitionHashSemiJoin(
                                        ((Job) outer).getJobId(), outer.getJobName(), leftPartition, rightPartition, outer.getTupleCollector(), outer.getCondition(),
                                        outer.createProjection(), (HashJoinTask.HashJoinReport) report, createTimeoutCheck(), outer.logger3);
                                completableFutures.add(
                                        CompletableFuture.runAsync(partitionHashSemiJoin, outer.getThreadPool().executor("federate.task.worker")));

                                // increment batch count
                                ((HashJoinTask.HashJoinReport) report).incrementBatchCount();
                            }
                    );
                }
        );
        return completableFutures;
    }
}
