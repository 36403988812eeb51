package io.siren.federate.core.join;

import io.siren.federate.core.planner.operator.join.JoinCondition;
import io.siren.federate.core.data.tuple.collector.Collector;
import io.siren.federate.core.data.tuple.collector.CollectorManager;
import io.siren.federate.core.data.tuple.batch.TupleBatch;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.schema.convert.CursorBase;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TimeLimitedJob;
import io.siren.federate.core.task.TimeoutJob;
import io.siren.federate.core.task.TimeoutReport;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;

/**
 * Merge join. Assuming that both inputs are sorted by the join column.
 */
public class MergeJoin extends JoinTask {

    public MergeJoin(String id) {
        super(id);
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
    }

    @Override
    protected TimeoutJob.TimeoutTask createTask() {
        // The cast requires the timeout report to be a JoinReport.
        return new MergeJoinTask(this, (JoinReport) getTimeoutReport());
    }

    @Override
    protected TimeLimitedJob<TaskContext>.TimeLimitedListener createListener(TaskReport report) {
        return new MergeJoinListener(this, (TimeoutReport) report);
    }

    /**
     * Merge Join implementations. The basic idea here is to perform join operation for batch related to the same
     * partition key, then merge the results into the final results.
     */
    static class BatchMergeJoin implements Runnable {

        // reference to job id
        private final String jobId;

        // reference to job type
        private final String type;

        // reference to collector manager
        private final CollectorManager collectorManager;

        // reference to tuple batch collector
        private Collector collector;

        // reference to join condition
        private final JoinCondition joinCondition;

        // reference to projection
        private final Projection projection;

        // reference to left tuple batch
        private final TupleBatch left;

        // reference to right tuple batch
        private final TupleBatch right;

        // reference to task report
        private final JoinReport report;

        // reference to task status
        private final TimeoutJob<TaskContext>.TimeoutCheck taskStatus;

        /**
         * Construction.
         *
         * @param jobId Job id.
         * @param type Type.
         * @param collectorManager Tuple collector collectorManager.
         * @param joinCondition The join condition.
         * @param projection The projection.
         * @param left Left batch.
         * @param right Right batch.
         * @param report Task report.
         * @param taskStatus Timeout check of the task.
         */
        public BatchMergeJoin(String jobId, String type, CollectorManager collectorManager, JoinCondition joinCondition, Projection projection, TupleBatch left,
                              TupleBatch right, JoinReport report, TimeoutJob<TaskContext>.TimeoutCheck taskStatus) {
            this.jobId = jobId;
            this.type = type;
            this.collectorManager = collectorManager;
            this.joinCondition = joinCondition;
            this.projection = projection;
            this.left = left;
            this.right = right;
            this.report = report;
            this.taskStatus = taskStatus;
        }

        /**
         * Create collector.
         */
        void openCollector() {
            // Each batch pair opens its own collector from the shared manager. MergeJoinTask
            // commits the manager once all pairs have finished.
            collector = collectorManager.createCollector();
        }

        /**
         * Both batches must be sorted ascending by their join key. For example, left keys 1,2,2,4
         * and right keys 2,2,3 yield the four pairings of the two left 2s with the two right 2s.
         * Key 1 is skipped, and key 4 ends the join when the right side runs out.
         */
        void mergeJoin() throws IOException {
            final JoinCondition.EqualityTest equalitor = joinCondition.equalityTest();
            final int leftKeyPos = joinCondition.leftKeyPosition();
            final int rightKeyPos = joinCondition.rightKeyPosition();

            final TupleBatch.TupleBatchIterator leftIt = left.iterator();
            final TupleBatch.TupleBatchIterator rightIt = right.iterator();

            // nothing to join if either batch is empty
            if (!leftIt.hasNext() || !rightIt.hasNext()) {
                return;
            }

            final CursorBase rightCursor = rightIt.current().cursor();

            Tuple lt = leftIt.next();
            Tuple rt = rightIt.next();

            // Timeout is checked once per pass of this loop, not inside the inner scans.
            while (!taskStatus.isTimedOut()) {
                while (lt.getValue(leftKeyPos) < rt.getValue(rightKeyPos)) {

                    if (!leftIt.hasNext()) {
                        return;
                    }

                    lt = leftIt.next();
                }

                while (lt.getValue(leftKeyPos) > rt.getValue(rightKeyPos)) {
                    if (!rightIt.hasNext()) {
                        return;
                    }

                    // remember the position of the right iterator before moving on
                    rightCursor.reset(rightIt.current());
                    rt = rightIt.next();
                }

                while( equalitor.test(lt, rt)) {
                    long lastLeftKey = lt.getValue(leftKeyPos);

                    do {
                        collector.add(projection.project(lt, rt));

                        if (!rightIt.hasNext()) {
                            // When the right side is exhausted, rt stays on the last match so a
                            // repeated left key can still replay.
                            break;
                        }

                        rt = rightIt.next();
                    } while(equalitor.test(lt, rt));

                    if (!leftIt.hasNext()) {
                        return;
                    }

                    lt = leftIt.next();

                    // A new left key leaves rt on the first unmatched right tuple and resumes the
                    // outer scan.
                    if (lt.getValue(leftKeyPos) != lastLeftKey) {
                        break;
                    }
                    // same left key again: replay the matching right tuples
                    rightIt.reset(rightCursor);
                    rt = rightIt.next();
                }
            }
        }

        void commitCollector() {
            collector.commit();
        }

        void cleanup() {
            if (collector != null) {
                collector.close();
            }
        }

        @Override
        public void run() {
            try {
                // only continue if a task is not timed out
                if (!taskStatus.isTimedOut()) {
                    openCollector();

                    mergeJoin();

                    commitCollector();
                }
            } catch (IOException e) {
                throw new TaskException(jobId, type, "Could not read relations", e);
            } finally {
                // Closes the collector after a commit or after an exception. Does nothing if the
                // collector was never opened.
                cleanup();
            }
        }
    }
}
