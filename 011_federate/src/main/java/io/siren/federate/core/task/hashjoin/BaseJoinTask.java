/*
 * Shared groundwork for tasks that join two tuple relations and write projected joined rows. Input
 * block 0 is opened as the left relation and input block 1 as the right, each through a
 * TuplesFactory bound to the local node. A subclass supplies the JoinWorker that the task
 * framework runs as its executable. That worker records tuple and byte counts for both sides in a
 * ParallelReport, which is also what all three report getters return. ProjectionMapper turns one
 * int mapping over the left columns followed by the right columns into output columns. The logger
 * is assigned only in initialize, so it is null before that call.
 */
package io.siren.federate.core.task.hashjoin;

import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.io.block.NamedWritableBlock;
import io.siren.federate.core.io.tuple.TupleSink;
import io.siren.federate.core.io.tuple.TuplesFactory;
import io.siren.federate.core.io.tuple.segment.SegmentTuples;
import io.siren.federate.core.io.tuple.segment.TupleStream;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.BaseTaskReport;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskExecutable;
import io.siren.federate.core.task.TaskExecution;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseJoinTask extends Task<TaskContext> {
    /**
     * Entry i names the source column for output column i, counting left columns first and then
     * right columns shifted by the left width.
     */
    protected int[] projectionMapping;
    protected JoinCondition joinCondition;
    protected Logger logger;


    public BaseJoinTask(String jobId) {
        super(jobId);
    }

    @Override
    public void initialize(TaskContext taskContext){
        super.initialize(taskContext);
        logger = LogManager.getLogger(this.getClass());
    }

    /**
     * The mapper keeps this same array; setProjectionMapping replaces the field's reference, so
     * mappers already built keep the old mapping.
     */
    public ProjectionMapper newProjection() {
        return new ProjectionMapper(projectionMapping);
    }

    public void setProjectionMapping(int[] projectionMapping) {
        this.projectionMapping = Objects.requireNonNull(projectionMapping);
    }

    JoinCondition getJoinCondition() {
        return joinCondition;
    }

    public void setJoinCondition(JoinCondition condition) {
        this.joinCondition = Objects.requireNonNull(condition);
    }

    private NamedWritableBlock leftInputFormat() {
        return this.getInputs()[0];
    }

    /**
     * An IOException while opening becomes an unchecked TaskException carrying the job and task
     * ids; openRightInput does the same for input block 1.
     */
    TupleStream openLeftInput() {
        try {
            TuplesFactory tuplesFactory = new TuplesFactory(this.getTaskContext().getLocalNode());
            return tuplesFactory.open(this.getJobId(), leftInputFormat());
        } catch (IOException e) {
            throw new TaskException(getJobId(), getTaskId(), "Could not retrieve left input relation", e);
        }
    }

    private NamedWritableBlock rightInputFormat() {
        return this.getInputs()[1];
    }

    TupleStream openRightInput() {
        try {
            TuplesFactory tuplesFactory = new TuplesFactory(this.getTaskContext().getLocalNode());
            return tuplesFactory.open(this.getJobId(), rightInputFormat());
        } catch (IOException e) {
            throw new TaskException(getJobId(), getTaskId(), "Could not retrieve right input relation", e);
        }
    }

    /**
     * Returns output block 0, not an input; HashJoinTask hands it to its Exchange.
     */
    protected NamedWritableBlock getLeftSchema() {
        return this.getOutputs()[0];
    }

    /**
     * Casts the report held by the parent Task, which getTaskReport and getReport both return, so
     * the task's report must be a ParallelReport or all three calls throw ClassCastException.
     */
    public ParallelReport getJoinReport() {
        return (ParallelReport)super.getTaskReport();
    }

    protected abstract JoinWorker<? extends ParallelReport> createJoinWorker();

    @Override
    public BaseTaskReport getTaskReport() {
        return getJoinReport();
    }

    @Override
    protected TaskExecutable createExecutable() {
        return createJoinWorker();
    }

    @Override
    public TaskReport getReport() {
        return getJoinReport();
    }

    /**
     * A join worker computes the join of two relations in form of tuples streams.
     */
    public abstract class JoinWorker<R extends ParallelReport> extends TaskExecution.Worker {
        final TupleStream leftInput, rightInput;

        JoinWorker(TupleStream leftInput, TupleStream rightInput, ParallelReport report, ExecutorService workerExecutor) {
            super(report, workerExecutor);
            this.leftInput = leftInput;
            this.rightInput = rightInput;
        }

        /**
         * Sums tuple counts and byte sizes over every segment of each stream and stores them per
         * side, e.g. left segments of 10 and 5 tuples give a left tuple count of 15.
         */
        @Override
        protected void collectStats() {
            ((ParallelReport) report).setLeftTupleCount(leftInput.getSegments().mapToInt(SegmentTuples::getTupleCount).sum());
            ((ParallelReport) report).setLeftByteCount(leftInput.getSegments().mapToLong(SegmentTuples::getByteSize).sum());
            ((ParallelReport) report).setRightTupleCount(rightInput.getSegments().mapToInt(SegmentTuples::getTupleCount).sum());
            ((ParallelReport) report).setRightByteCount(rightInput.getSegments().mapToLong(SegmentTuples::getByteSize).sum());
        }
    }

    /**
     * A mapper maps the input vectors to the output tuple sink.
     */
    protected static class ProjectionMapper {
        private final int[] projectionMapping;

        ProjectionMapper(int[] projectionMapping) {
            this.projectionMapping = projectionMapping;
        }

        /**
         * Builds an array of fields for the joined tuple, based on the given projection mapping.
         */
        static PhysicalField[] combineFields(int[] projectionMapping, PhysicalField[] leftFields, PhysicalField[] rightFields) {
            final PhysicalField[] joinFields = new PhysicalField[projectionMapping.length];
            final int leftTupleSize = leftFields.length;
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

        @SuppressWarnings({"unchecked", "rawtypes"})
        public TupleSink project(int cursor, ColumnVector[] vectors, TupleSink output) {
            for (int i = 0; i < projectionMapping.length; i++) {
                vectors[projectionMapping[i]].copyTo(cursor, output.column(i));
            }
            return output;
        }

        /**
         * Same split as combineFields but copies values, with the left width taken from
         * leftVectors.length and each side read at its own cursor; e.g. left width 3 and mapping 4
         * copies rightVectors[1] at rightCursor.
         */
        public TupleSink project(ColumnVector[] leftVectors, int leftCursor, ColumnVector[] rightVectors, int rightCursor, TupleSink output) {
            final int leftTupleSize = leftVectors.length;
            for (int i = 0; i < projectionMapping.length; i++) {
                final int mapping = projectionMapping[i];
                if (mapping < leftTupleSize) {
                    leftVectors[mapping].copyTo(leftCursor, output.column(i));
                } else {
                    rightVectors[mapping - leftTupleSize].copyTo(rightCursor, output.column(i));
                }
            }
            return output;
        }
    }
}
