/*
 * Runs the hash join across partitions: every left partition that has a right partition under the
 * same key gets its own PartitionHashSemiJoin worker on the worker executor, and doWork waits
 * until all of them finish. The workers share one collector manager, join condition, projection
 * and cancellation checker, while each writes its statistics to its own worker report. A failure
 * in any worker surfaces from the wait and is rethrown as a TaskException.
 */
package io.siren.federate.core.hashjoin;

import io.siren.federate.core.util.concurrent.FutureSubmitter;
import io.siren.federate.core.io.batch.PacketSource;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.task2.CancellableTask2;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

class ParallelHashJoinTask extends AbstractJoinOperator.WorkerJoinTask<HashJoinTask.HashJoinReport>  {

    final HashJoinTask2 hashJoinTask;

    ParallelHashJoinTask(HashJoinTask2 hashJoinTask,
                           PacketSource leftPartitions,
                           PacketSource rightPartitions,
                           HashJoinTask.HashJoinReport report,
                           ExecutorService workerExecutor) {
        // Qualified superclass constructor call: WorkerJoinTask is an inner class of
        // AbstractJoinOperator, so the given task becomes its enclosing instance.
        hashJoinTask.super(leftPartitions, rightPartitions, report, workerExecutor);
        this.hashJoinTask = hashJoinTask;
    }

    @Override
    protected void doWork() {

        TupleCollectorManager collectorManager = hashJoinTask.getJoinTuples();
        CancellableTask2.CancellationState taskStatus = hashJoinTask.getCancellationChecker();

        hashJoinTask.log.debug("[{}][{}] Start execution of task",
                hashJoinTask.getJobId(), hashJoinTask.getType());

        try {
            // The early return still passes through the finally block, so the cancellation check
            // and the output log run even when one side is empty.
            if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                return; // nothing to do
            }

            List<CompletableFuture> completableFutures = joinPartitions(leftPartitions, rightPartitions);

            // allOf completes only after every worker future has completed, and completes
            // exceptionally if any of them did.
            CompletableFuture allOf = CompletableFuture.allOf(
                    completableFutures.toArray(new CompletableFuture[completableFutures.size()]));

            // whenCompleteAsync runs its callback on the executor named "same" whatever the
            // outcome, and the returned future keeps allOf's result, so a worker failure still
            // reaches join().
            CompletableFuture flush = allOf.whenCompleteAsync((o1, o2) -> {
                if (!taskStatus.shouldStop()) {
                    collectorManager.cancel();
                }
            }, hashJoinTask.getThreadPool().executor("same"));

            // wait for all tasks to be executed
            flush.join();


        } catch (Throwable t) {

            // join() reports a worker failure inside a CompletionException, which is passed
            // through ExceptionUtil.unwrapCompletion before becoming the TaskException's cause.
            Throwable t1 = ExceptionUtil.unwrapCompletion(t);

            throw new TaskException(hashJoinTask.getJobId(), hashJoinTask.getType(),
                    "Could not compute parallel hash join", t1);
        } finally {
            if (taskStatus.isCancelRequested()) {
                collectorManager.start();

                // report that execution was interrupted by cancellation
                report.setTimedOut(true);
            }

            hashJoinTask.log.debug("[{}][{}] Collected {} tuples",
                    hashJoinTask.getJobId(), hashJoinTask.getType(), report.getTuplesOutCount());
        }
    }

    private List<CompletableFuture> joinPartitions(PacketSource leftPartitions,
                                                   PacketSource rightPartitions) {

        List<CompletableFuture> completableFutures = new ArrayList<>();
        leftPartitions.getPartitions().forEach(leftPartition -> {
            // findPartition gives an empty Optional when the right side has no partition with this
            // key; such left partitions start no worker and add no output.
            rightPartitions.findPartition(leftPartition.getKey()).ifPresent(rightPartition -> {

                var partitionHashSemiJoin = new HashJoinTask2.PartitionHashSemiJoin(hashJoinTask.getJobId(),
                        hashJoinTask.getType(),
                        leftPartition,
                        rightPartition,
                        hashJoinTask.getJoinTuples(),
                        hashJoinTask.getCondition(),
                        hashJoinTask.getProjection(),
                        report.newWorkerReport(),
                        hashJoinTask.getCancellationChecker(),
                        hashJoinTask.log);

                CompletableFuture cf = FutureSubmitter.submit(hashJoinTask, partitionHashSemiJoin,
                        hashJoinTask.getWorkerExecutor());

                completableFutures.add(cf);
            });
        });

        return completableFutures;
    }
}
