/*
 * Runs a parallel join that compares every row of a left batch with every row of a right batch,
 * for each pair of batches drawn from left and right partition groups that share a key. The runner
 * submits one NestedLoopJoinWorker per batch pair to the worker executor, waits for all of them,
 * and wraps any failure in a TaskException. Each worker takes its own collector from the collector
 * manager and uploads a projected tuple for every row pair the join condition's equality checker
 * accepts. It records its sizes in a WorkerReport held by NestedLoopJoinReport.
 */
package io.siren.federate.core.hashjoin;

import io.siren.federate.core.io.batch.Packet;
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
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class NestedLoopJoinTask extends AbstractJoinOperator {

    public NestedLoopJoinTask(String jobId) {
        super(jobId);
    }

    @Override
    protected WorkerJoinTask<JoinReport> newCancellableRunner() {
        return new WorkerJoinTask<JoinReport>(createLeftInput(), createRightInput(), getReport(), getWorkerExecutor()) {

            @Override
            protected void doWork() {
                TupleCollectorManager collectorManager = getJoinTuples();
                CancellationState taskStatus = getCancellationChecker();
                log.debug("[{}][{}] Start execution of task", getJobId(), getType());
                try {
                    // With no partitions on either side, nothing is submitted, but the finally
                    // block still runs and logs the count.
                    if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                        return;
                    }
                    List<CompletableFuture> completableFutures = new ArrayList<>();

                    // Example: a left group of 3 batches whose key matches a right group of 2
                    // batches yields 3 × 2 = 6 workers, while left groups with no same-key right
                    // group yield none. The right group is looked up again for each left batch.
                    leftPartitions.getGroups().forEach(leftPartition -> {
                        for (Packet leftBatch : leftPartition) {
                            rightPartitions.findGroup(leftPartition.getKey()).ifPresent(rightPartition -> {
                                for (Packet rightBatch : rightPartition) {
                                    NestedLoopJoinWorker batchNestedLoopJoin =
                                            new NestedLoopJoinWorker(getJobId(), getType(), collectorManager, getCondition(),
                                                    getProjection(), leftBatch, rightBatch, report.newWorkerReport(), taskStatus);

                                    completableFutures.add(FutureSubmitter.submit(NestedLoopJoinTask.this, batchNestedLoopJoin, getWorkerExecutor()));
                                }
                            });
                        }
                    });

                    // wait for workers to terminate
                    CompletableFuture allOf = CompletableFuture.allOf(
                            completableFutures.toArray(new CompletableFuture[completableFutures.size()]));

                    CompletableFuture flush = allOf.whenCompleteAsync((o1, o2) -> {
                        if (!taskStatus.shouldStop()) {
                            // if we've completed in time
                            collectorManager.cancel();
                        }
                    }, getThreadPool().executor("same"));

                    // Blocks until all workers and the callback are done; a worker failure
                    // surfaces here as a CompletionException, which the catch unwraps before
                    // wrapping it in a TaskException.
                    flush.join();
                } catch (Throwable t) {
                    Throwable t1 = ExceptionUtil.unwrapCompletion(t);
                    throw new TaskException(getJobId(), getType(), "Could not compute parallel nested loop join", t1);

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
    protected TimedOutReport newTimedOutReport() {
        return new NestedLoopJoinReport();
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
     * Joins exactly one left batch with one right batch. run calls initialize, nestedLoopJoin and
     * finish in order, and initialize must come first because it sets the collector the other two
     * use.
     */
    static class NestedLoopJoinWorker implements Runnable {
        private final String jobId;
        private final String type;
        private final TupleCollectorManager collectorManager;
        private TupleCollector collector;
        private final JoinCondition joinCondition;
        private final JoinProjection projection;
        private final JoinReport.WorkerReport report;
        private final Packet leftBatch;
        private final Packet rightBatch;
        private final CancellationState taskStatus;

        NestedLoopJoinWorker(String jobId, String type, TupleCollectorManager collectorManager,
                             JoinCondition joinCondition, JoinProjection projection,
                             Packet left, Packet right,
                             JoinReport.WorkerReport report, CancellationState taskStatus) {
            this.jobId = jobId;
            this.type = type;
            this.collectorManager = collectorManager;
            this.joinCondition = joinCondition;
            this.projection = projection;
            this.leftBatch = left;
            this.rightBatch = right;
            this.report = report;
            this.taskStatus = taskStatus;
        }

        void initialize() {
            collector = collectorManager.getTupleCollector();

            report.setLeftTuplesInCount(leftBatch.size());
            report.setLeftTuplesInSize(leftBatch.sizeInBytes());

            report.setRightTuplesInCount(rightBatch.size());
            report.setRightTuplesInSize(rightBatch.sizeInBytes());

            report.setThreadId(Thread.currentThread().getId());
        }

        void nestedLoopJoin() throws IOException {
            // An empty batch yields no pairs, so returning here skips building vectors; finish
            // still records the output counts.
            if (leftBatch.isEmpty() || rightBatch.isEmpty()) {
                return;
            }

            JoinCondition.EqualityChecker equalitor = joinCondition.getEqualityChecker();
            Tuple reusableTuple = Tuples.createMixed(collectorManager.getSchema());

            // The full field vectors of each batch are passed to projectPair, so an output tuple
            // can draw any column from either side.
            ValueVector[] leftVectors = new ValueVector[leftBatch.getFields().length];
            for (int i = 0; i < leftVectors.length; i++) {
                leftVectors[i] = leftBatch.getVector(i);
            }

            ValueVector[] rightVectors = new ValueVector[rightBatch.getFields().length];
            for (int i = 0; i < rightVectors.length; i++) {
                rightVectors[i] = rightBatch.getVector(i);
            }

            ValueVector leftKeys = leftBatch.getVector(joinCondition.getLeftField());
            ValueVector.ColumnReader leftKeysIt = leftKeys.reader();

            // Costs left rows × right rows comparisons, for example 1,000 × 500 = 500,000.
            // Cancellation is checked once per left row, so a stop takes effect only after the
            // current inner scan.
            while(!taskStatus.shouldStop() && leftKeysIt.hasNext()) {
                int leftCursor = leftKeysIt.cursor();
                // The reader is advanced only to move past the row; the key itself is compared by
                // the checker through the cursor.
                leftKeysIt.next();
                // A fresh reader is created for each left row so the inner scan restarts from the
                // first right row.
                ValueVector rightKeys = rightBatch.getVector(joinCondition.getRightField());
                ValueVector.ColumnReader rightKeysIt = rightKeys.reader();
                while(rightKeysIt.hasNext()) {
                    int rightCursor = rightKeysIt.cursor();
                    rightKeysIt.next();
                    if (equalitor.matches(leftKeys, leftCursor, rightKeys, rightCursor)) {
                        collector.uploadTo(projection.projectPair(leftVectors, leftCursor, rightVectors, rightCursor, reusableTuple));
                    }
                }
            }
        }

        /**
         * Finalises the collector only when no cancellation was requested, but copies its packet
         * count and uploaded bytes into the report in either case.
         */
        void finish() {
            if (!taskStatus.isCancelRequested()) {
                collector.finish();
            }

            report.setTuplesOutCount(collector.getPacketCount());
            report.setTuplesOutSize(collector.getBytesUploaded());
        }

        /**
         * The null check lets close run when initialize failed or was skipped before the collector
         * was set.
         */
        void close() {
            if (collector != null) {
                collector.close();
            }
        }

        @Override
        public void run() {
            try {
                if (!taskStatus.shouldStop()) {
                    report.start();
                    initialize();
                    nestedLoopJoin();
                    finish();
                    report.stop();
                }
            } catch (Throwable t) {
                throw new TaskException(jobId, type, "Unexpected error during execution of nested loop join task worker", t);
            } finally {
                close();
            }
        }
    }

    /**
     * Collects plain WorkerReports with no phase timings. The stream constructor reads workers
     * after the superclass fields and writeTo writes them in the same place, so both must keep
     * that order.
     */
    public static class NestedLoopJoinReport extends JoinReport<JoinReport.WorkerReport> {

        public NestedLoopJoinReport() {
            super();
        }

        public NestedLoopJoinReport(StreamInput in) throws IOException {
            super(in);
            workers.addAll(in.readCollectionAsList(WorkerReport::new));
        }

        @Override
        WorkerReport newWorkerReport() {
            WorkerReport workerReport = new WorkerReport();
            workers.add(workerReport);
            return workerReport;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(workers);
        }
    }
}
