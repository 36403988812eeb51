/*
 * Runs a hash semi-join: for each pair of matching partitions, the right side's join keys go into
 * a hash set of longs, then every left row whose key is in that set is projected and sent to a
 * shared tuple collector. The task's runner is a ParallelHashJoinTask, which creates one
 * PartitionHashSemiJoin per partition pair. Each worker calls prepare, probeLeftBatches and finish
 * in that order, since probing needs the key set and iterator that prepare sets up, and release
 * runs last in every case.
 */
package io.siren.federate.core.hashjoin;

import com.carrotsearch.hppc.LongScatterSet;

import io.siren.federate.core.plan.join.condition.JoinCondition;
import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.tuple.Tuples;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.task2.CancellableTask2;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;
import io.siren.federate.core.task2.TimeLimitedTask;
import io.siren.federate.core.task2.TimedOutReport;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;

public class HashJoinTask2 extends AbstractJoinOperator {


    public HashJoinTask2(String jobId) {
        super(jobId);
    }

    @Override
    protected WorkerJoinTask newCancellableRunner() {
        // The current report is cast to HashJoinTask.HashJoinReport, which holds when it was made
        // by newTimedOutReport below.
        return new ParallelHashJoinTask(this, createLeftInput(), createRightInput(), (HashJoinTask.HashJoinReport) getCurrentReport(), getWorkerExecutor());
    }

    @Override
    protected TimeLimitedTask<TaskContext>.TimeLimitedListener newReportListener(TaskReport taskReport) {
        return new HashJoinReportListener(this, (TimedOutReport) taskReport);
    }

    @Override
    protected HashJoinTask.HashJoinReport newTimedOutReport() {
        return new HashJoinTask.HashJoinReport();
    }

    @Override
    protected TaskReport newTaskReport() {
        // Both report factories return a new HashJoinTask.HashJoinReport, so the general and the
        // time-limited paths see the same report type.
        return newTimedOutReport();
    }

    @Override
    protected TaskRunner newRunner() {
        return newCancellableRunner();
    }

    /**
     * Allows to run a join of two partitions to be run concurrently
     */
    static class PartitionHashSemiJoin implements Runnable {

        private final String jobId;
        private final String type;
        private final PacketGroup leftBatches;
        private final PacketGroup rightBatches;
        private final TupleCollectorManager collectorManager;
        /**
         * Not final: taken from the collector manager in prepare, so it stays null if the worker
         * stops before preparing, which release checks.
         */
        private TupleCollector outputCollector;
        private final JoinCondition joinCondition;
        private final JoinProjection projection;
        private final HashJoinTask.HashJoinStats taskReport;
        private final CancellableTask2.CancellationState taskStatus;

        private LongScatterSet rightKeySet;
        private Iterator<Packet> leftBatchIterator;
        protected Logger log;

        PartitionHashSemiJoin(String jobId,
                              String type,
                              PacketGroup leftBatches,
                              PacketGroup rightBatches,
                              TupleCollectorManager collectorManager,
                              JoinCondition joinCondition,
                              JoinProjection projection,
                              HashJoinTask.HashJoinStats taskReport,
                              CancellableTask2.CancellationState taskStatus,
                              Logger logger) {

            this.collectorManager = collectorManager;
            this.jobId = jobId;
            this.type = type;
            this.leftBatches = leftBatches;
            this.rightBatches = rightBatches;
            this.joinCondition = joinCondition;
            this.projection = projection;
            this.taskReport = taskReport;
            this.taskStatus = taskStatus;
            this.log = logger;
        }

        /**
         * When a stop is already requested at entry, only release runs and no report timing
         * starts. Any throwable, assertion errors included, is rethrown as a TaskException tagged
         * with job id and type, and release runs either way.
         */
        @Override
        public void run() {
            try {

                if (!taskStatus.shouldStop()) {

                    taskReport.start();

                    prepare();
                    probeLeftBatches();
                    finish();

                    taskReport.stop();
                }

            } catch (Throwable t) {

                throw new TaskException(
                        jobId, type, "Unexpected error during execution of hash join task worker", t);
            } finally {
                release();
            }
        }

        void prepare() {

            outputCollector = collectorManager.getTupleCollector();

            // Input counts and byte sizes describe the whole partitions, not what is actually
            // read, so they stay the same if the worker stops early.
            taskReport.setLeftTuplesInCount(leftBatches.size());
            taskReport.setLeftTuplesInSize(leftBatches.sizeInBytes());
            taskReport.setRightTuplesInCount(rightBatches.size());
            taskReport.setRightTuplesInSize(rightBatches.sizeInBytes());
            taskReport.setThreadId(Thread.currentThread().getId());

            buildRightKeySet();
            this.leftBatchIterator = leftBatches.iterator();
        }

        private void buildRightKeySet() {
            taskReport.markBuildStart();

            int rightKeyPos = joinCondition.getRightKeyPosition();

            // Sized from the right partition's count as the expected element count; duplicate keys
            // make the final set smaller, never larger.
            rightKeySet = new LongScatterSet(rightBatches.size());

            Iterator<Packet> rightBatchesIterator = rightBatches.iterator();

            // Stop requests are checked once per batch, so a batch already started is scanned to
            // its end.
            while (!taskStatus.shouldStop() && rightBatchesIterator.hasNext()) {

                var rightBatchInput = rightBatchesIterator.next();
                var rightKeys = rightBatchInput.getVector(rightKeyPos);
                var valueIterator = rightKeys.getReader();

                while (valueIterator.hasNext()) {
                    var valueHolder = valueIterator.next();

                    // Keys are assumed non-null; with assertions disabled an unset holder's value
                    // is used as is.
                    assert valueHolder.isSet == 1;
                    long rightKey = valueHolder.value;

                    // indexOf returns a negative slot when the key is absent and indexInsert
                    // reuses that slot, so each key is hashed once; keys already present are
                    // skipped, so duplicates are stored once.
                    int rightKeyIndex = rightKeySet.indexOf(rightKey);
                    if (rightKeyIndex < 0) {
                        rightKeySet.indexInsert(rightKeyIndex, rightKey);
                    }
                }
            }

            taskReport.markBuildStop();
        }

        /**
         * Each left row is emitted at most once whatever the number of matching right rows, and
         * every row with a repeated left key is emitted. For example, right keys 3, 3, 5 and left
         * keys 3, 4, 3 emit the rows at positions 0 and 2.
         */
        void probeLeftBatches() throws IOException {
            taskReport.markProbeStart();

            ValueVector[] vectors = new ValueVector[leftBatches.getFields().length];
            // A single tuple built from the collector schema is passed to every projection call of
            // this worker.
            Tuple reusableTuple = Tuples.createMixed(collectorManager.getSchema());
            int leftKeyPos = joinCondition.getLeftKeyPosition();

            while (!taskStatus.shouldStop() && leftBatchIterator.hasNext()) {
                var leftBatchInput = leftBatchIterator.next();

                for (int i = 0; i < vectors.length; i++) {
                    vectors[i] = leftBatchInput.getVector(i);
                }

                var leftKeys = vectors[leftKeyPos];
                var valueIterator = leftKeys.getReader();

                while (valueIterator.hasNext()) {
                    // The cursor is read before next() advances the reader, so it is the row
                    // position of the key being tested and selects that row in all vectors.
                    int currentCursor = valueIterator.getCursor();

                    var valueHolder = valueIterator.next();
                    assert valueHolder.isSet == 1;

                    long leftKey = valueHolder.value;

                    int index = rightKeySet.indexOf(leftKey);
                    if (index >= 0) {
                        //found in the right set
                        outputCollector.uploadTo(projection.projectVectors(currentCursor, vectors, reusableTuple));
                    }
                }
            }

            taskReport.markProbeStop();
        }

        /**
         * The collector is finished only when no cancel was requested; output counts are recorded
         * in both cases.
         */
        void finish() {
            if (!taskStatus.isCancelRequested()) {
                outputCollector.finish();
            }

            taskReport.setTuplesOutCount(outputCollector.getPacketCount());
            taskReport.setTuplesOutSize(outputCollector.getBytesUploaded());
        }

        /**
         * Called from run's finally block even after a failure or an early stop; the null checks
         * cover a worker that never reached prepare or buildRightKeySet.
         */
        void release() {

            if (outputCollector != null) {
                outputCollector.close();
            }

            if (rightKeySet != null) {
                rightKeySet.clear();
            }
            rightKeySet = null;
        }

    }



}
