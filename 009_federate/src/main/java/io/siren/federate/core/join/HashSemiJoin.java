package io.siren.federate.core.join;

import com.carrotsearch.hppc.LongScatterSet;

import io.siren.federate.core.planner.operator.join.JoinCondition;
import io.siren.federate.core.data.tuple.collector.Collector;
import io.siren.federate.core.data.tuple.collector.CollectorManager;
import io.siren.federate.core.data.tuple.batch.Partition;
import io.siren.federate.core.data.tuple.batch.TupleBatch;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TimeLimitedJob;
import io.siren.federate.core.task.TimeoutJob;
import io.siren.federate.core.task.TimeoutReport;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * Perform a parallel hash semi join of two partitioned datasets. Each pair of partitions with the same key is joined
 * separately, and the results are written into multiple collectors in parallel.
 */
public class HashSemiJoin extends JoinTask {

    public HashSemiJoin(String id) {
        super(id);
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
    }

    @Override
    protected TimeoutJob.TimeoutTask createTask() {
        // The cast holds because createTimeoutReport below returns a HashJoinReport.
        return new HashSemiJoinTask(this, (HashJoinTask.HashJoinReport) getTimeoutReport());
    }

    @Override
    protected TimeLimitedJob<TaskContext>.TimeLimitedListener createListener(TaskReport report) {
        return new HashSemiJoinListener(this, (TimeoutReport) report);
    }

    @Override
    protected HashJoinTask.HashJoinReport createTaskReport() {
        return new HashJoinTask.HashJoinReport();
    }

    @Override
    protected TimeoutReport createTimeoutReport() {
        // Returns a HashJoinReport so that the casts in createTask and HashSemiJoinTask succeed.
        return createTaskReport();
    }

    /**
     * Hash semi join of one pair of partitions.
     *
     * Overview of the algorithm:
     * <ol>
     *
     *   <li> Build a set of the join keys of all the tuples of the right partition.
     *   <li> Look up the join key of each tuple of the left partition in that set.
     *   <li> Store the projection of each matching left tuple into a Collector.
     * </ol>
     *
     * Also, perform checking for timeout issue by calling {@link TimeoutJob.TimeoutCheck} utility.
     */
    static class PartitionHashSemiJoin implements Runnable {

        private final String jobId, type;
        private final CollectorManager collectorManager;
        private final Partition leftBatches, rightBatches;
        /**
         * Not final because buildRightKeySet opens it. It stays null if the job timed out before
         * the build.
         */
        private Collector collector;
        private final JoinCondition joinCondition;
        private final Projection projection;
        private final HashJoinTask.HashJoinReport report;
        private final TimeoutJob<TaskContext>.TimeoutCheck taskStatus;
        private LongScatterSet rightKeySet;
        private Partition.PartitionBatchIterator leftBatchesIterator;

        protected Logger logger;

        PartitionHashSemiJoin(String jobId, String type, Partition leftBatches, Partition rightBatches,
                              CollectorManager collectorManager, JoinCondition joinCondition, Projection projection,
                              HashJoinTask.HashJoinReport report, TimeoutJob<TaskContext>.TimeoutCheck taskStatus, Logger logger) {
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
                // only continue if a task is not timed out
                if (!taskStatus.isTimedOut()) {
                    // build the set of right-hand keys
                    buildRightKeySet();
                    // Must run after buildRightKeySet, which opens the collector and prepares the
                    // left iterator used here.
                    probeLeftPartition();
                    // Reached even when probing stopped early on timeout. HashSemiJoinTask then
                    // discards the whole manager's output.
                    commitCollector();
                }
            } catch (IOException e) {
                // Unchecked so it can leave run(). It reaches HashSemiJoinTask wrapped in a
                // CompletionException.
                throw new TaskException(jobId, type, "Could not read relations", e);
            } finally {
                // Runs on every path, including a timeout before the build, which is why cleanup
                // checks for null.
                cleanup();
            }
        }

        void buildRightKeySet() throws IOException {

            long startTimestamp = System.nanoTime();
            // open the collector for the results
            collector = this.collectorManager.createCollector();

            // prepare for batch processing
            final int rightKeyPos = joinCondition.rightKeyPosition();

            // build the right-hand side set using only the batches in the right-hand partition
            rightKeySet = new LongScatterSet(rightBatches.size());
            // rightBatches.size() is only an initial capacity hint; the set grows as keys are
            // added.
            Partition.PartitionBatchIterator rightBatchesIterator = rightBatches.iterator();
            while (rightBatchesIterator.hasNext()) {

                // build the set of right-hand keys
                TupleBatch rightBatchInput = rightBatchesIterator.next();
                TupleBatch.TupleBatchIterator rightBatchIterator = rightBatchInput.iterator();
                while (rightBatchIterator.hasNext()) {
                    long rightKey = rightBatchIterator.next().getValue(rightKeyPos);
                    // indexOf returns a negative slot for an absent key, and indexInsert reuses
                    // that slot without hashing again. Duplicate right keys are stored once.
                    int rightKeyIndex = rightKeySet.indexOf(rightKey);
                    if (rightKeyIndex < 0) {
                        rightKeySet.indexInsert(rightKeyIndex, rightKey);
                    }
                }
            }

            // store this for probing phase
            leftBatchesIterator = leftBatches.iterator();
            // Both timestamps are truncated to milliseconds before subtracting. A start of
            // 1_999_999 ns and an end of 2_000_001 ns give 2 - 1 = 1 ms.
            report.addBuildPhaseTook(System.nanoTime() / 1000_000 - startTimestamp / 1000_000);
        }

        void probeLeftPartition() throws IOException {
            final int leftKeyPos = joinCondition.leftKeyPosition();
            long startTimestamp = System.nanoTime();
            Tuple leftTuple;
            // Timeout is checked only between left batches, so a batch already started is probed
            // to its end.
            while (true) {

                // push each left hand tuple one at a time.
                if (taskStatus.isTimedOut() || !leftBatchesIterator.hasNext()) {
                    break;
                }
                TupleBatch.TupleBatchIterator leftTupleIterator = leftBatchesIterator.next().iterator();
                while (leftTupleIterator.hasNext()) {
                    leftTuple = leftTupleIterator.next();
                    // check the left hand tuple against the right hand side.
                    int index = rightKeySet.indexOf(leftTuple.getValue(leftKeyPos));
                    // Each left tuple is emitted at most once, however many right tuples share its
                    // key, and only the left tuple is projected.
                    if (index >= 0) {
                        collector.add(projection.project(leftTuple));
                    }
                }
            }
            report.addProbePhaseTook(System.nanoTime() / 1000_000 - startTimestamp / 1000_000);
        }

        void commitCollector() {
            collector.commit();
        }

        void cleanup() {
            if (collector != null) {
                collector.close();
            }

            if (this.rightKeySet != null) {
                rightKeySet.clear();
            }
            // Dropped so the key set can be reclaimed once this partition join ends.
            this.rightKeySet = null;
        }
    }
}
