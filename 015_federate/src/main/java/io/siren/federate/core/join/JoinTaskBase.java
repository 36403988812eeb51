/*
 * Shared base for join tasks. It holds a projection mapping and a join condition, which must be
 * set before they are used. It opens the left and right inputs from the task's first and second
 * input ids as tuple sources, and writes results to the first output id. getReport, getStats and
 * getJoinReport all return the same ParallelReport. Subclasses supply newWorker, and newPipeline
 * returns that worker, whose collectStats records row and byte totals for both inputs.
 * ProjectionMapping treats each output column index as a position in the left columns followed by
 * the right columns.
 */
package io.siren.federate.core.join;

import io.siren.federate.core.action.join.JoinCondition;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimeLimitedTask;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.io.tuple.TupleSetFactory;
import io.siren.federate.core.io.tuple.TupleWriter;
import io.siren.federate.core.io.tuple.input.TupleSet;
import io.siren.federate.core.io.tuple.input.TupleSource;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JoinTaskBase extends TimeLimitedTask<TaskContext> {

    /**
     * One entry per output column. Each value indexes the left columns followed by the right ones;
     * with 3 left columns, value 4 means right column 1.
     */
    protected int[] projectionMapping;
    protected JoinCondition joinCondition;

    /**
     * Assigned only in setup, so it is null before setup runs; it is named after the concrete
     * subclass.
     */
    protected Logger logger;

    public JoinTaskBase(String jobId) {
        super(jobId);
    }

    @Override
    public void setup(TaskContext taskContext) {
        super.setup(taskContext);
        this.logger = LogManager.getLogger(getClass());
    }


    /**
     * The current array is passed as is, not copied, so setProjectionMapping must have been called
     * first.
     */
    public ProjectionMapping createProjection() {
        return new ProjectionMapping(projectionMapping);
    }

    /**
     * A null array is rejected at once with a NullPointerException rather than failing later
     * during projection.
     */
    public void setProjectionMapping(int[] projectionMapping) {
        this.projectionMapping = Objects.requireNonNull(projectionMapping);
    }

    JoinCondition getJoinCondition() {
        return joinCondition;
    }

    public void setJoinCondition(JoinCondition condition) {
        this.joinCondition = Objects.requireNonNull(condition);
    }

    /**
     * Relies on the left relation being the first input id and the right relation the second.
     */
    private DataId leftInput() {
        return getInputIds()[0];
    }

    /**
     * Each call builds a new TupleSetFactory on the buffer context's allocator, and an IOException
     * is rethrown as a JobTaskException tagged with the job and task ids.
     */
    TupleSource openLeftTuples() {
        try {
            TupleSetFactory tuplesFactory = new TupleSetFactory(getBufferContext().getAllocator());
            return tuplesFactory.open(getJobId(), leftInput());
        } catch (IOException e) {
            throw new JobTaskException(getJobId(), getTaskId(), "Could not retrieve left input relation", e);
        }
    }

    private DataId rightInput() {
        return getInputIds()[1];
    }

    TupleSource openRightTuples() {
        try {
            TupleSetFactory tuplesFactory = new TupleSetFactory(getBufferContext().getAllocator());
            return tuplesFactory.open(getJobId(), rightInput());
        } catch (IOException e) {
            throw new JobTaskException(getJobId(), getTaskId(), "Could not retrieve right input relation", e);
        }
    }

    protected DataId outputBuffer() {
        return getOutputIds()[0];
    }

    /**
     * The base report is cast, so the report the task creates must be a ParallelReport or this
     * throws ClassCastException.
     */
    public ParallelReport getJoinReport() {
        return (ParallelReport) super.getReport();
    }

    @Override
    protected abstract JoinWorker<? extends ParallelReport> newWorker();

    /**
     * Both getReport and getStats expose the join report, so timeout handling and stats see the
     * same object.
     */
    @Override
    public TimedOutTaskReport getReport() {
        return getJoinReport();
    }

    @Override
    protected TaskRunner newPipeline() {
        return newWorker();
    }

    @Override
    public TaskReport getStats() {
        return getJoinReport();
    }

    /**
     * Keeps the two sources opened by the enclosing task so collectStats can total them after the
     * work is done.
     */
    public abstract class JoinWorker<R extends ParallelReport> extends AbstractTask.ParallelTaskRunnable {

        final TupleSource leftTuples;
        final TupleSource rightTuples;

        JoinWorker(TupleSource leftInput, TupleSource rightInput, ParallelReport report, ExecutorService workerExecutor) {
            super(report, workerExecutor);
            this.leftTuples = leftInput;
            this.rightTuples = rightInput;
        }

        /**
         * Each source's batches are streamed twice: once to sum row counts as an int and once to
         * sum sizes as a long.
         */
        @Override
        protected void collectStats() {
            ((ParallelReport) report).setLeftRows(leftTuples.getBatches().mapToInt(TupleSet::getRowCount).sum());
            ((ParallelReport) report).setLeftBytes(leftTuples.getBatches().mapToLong(TupleSet::getSizeInBytes).sum());
            ((ParallelReport) report).setRightRows(rightTuples.getBatches().mapToInt(TupleSet::getRowCount).sum());
            ((ParallelReport) report).setRightBytes(rightTuples.getBatches().mapToLong(TupleSet::getSizeInBytes).sum());
        }
    }

    protected static class ProjectionMapping {

        private final int[] mapping;

        ProjectionMapping(int[] projectionMapping) {
            this.mapping = projectionMapping;
        }

        /**
         * Example: with 2 left fields and mapping [1, 2, 0], the result is left[1], right[0],
         * left[0]. A value at or beyond the combined field count throws
         * ArrayIndexOutOfBoundsException.
         */
        static PhysicalField[] buildJoinFields(int[] projectionMapping, PhysicalField[] leftFields, PhysicalField[] rightFields) {
            PhysicalField[] joinFields = new PhysicalField[projectionMapping.length];
            int leftTupleSize = leftFields.length;
            for (int i = 0; i < projectionMapping.length; i++) {
                int mapping = projectionMapping[i];
                if (mapping < leftTupleSize) {
                    joinFields[i] = leftFields[mapping];
                
                } else {
                    joinFields[i] = rightFields[mapping - leftTupleSize];
                }
            }
            return joinFields;
        }

        /**
         * Copies the row at cursor into output column i from vectors[mapping[i]]; here the mapping
         * indexes a single vector array, with no split between left and right.
         */
        public TupleWriter projectSingle(int cursor, ColumnVector[] vectors, TupleWriter output) {
            for (int i = 0; i < mapping.length; i++) {
                vectors[mapping[i]].copyTo(cursor, output.columnWriter(i));
            }
            return output;
        }

        /**
         * The left/right split point is leftVectors.length. Left columns are read at leftCursor
         * and right columns at rightCursor, so one call writes one joined row.
         */
        public TupleWriter projectPair(ColumnVector[] leftVectors, int leftCursor, ColumnVector[] rightVectors, int rightCursor,
                                       TupleWriter output) {
            int leftTupleSize = leftVectors.length;
            for (int i = 0; i < mapping.length; i++) {
                int index = mapping[i];
                if (index < leftTupleSize) {
                    leftVectors[index].copyTo(leftCursor, output.columnWriter(i));
                
                } else {
                    rightVectors[index - leftTupleSize].copyTo(rightCursor, output.columnWriter(i));
                }
            }
            return output;
        }
    }
}
