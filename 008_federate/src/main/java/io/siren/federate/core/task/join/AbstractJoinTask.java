/*
 * Provides the shared base for join tasks that combine a left and a right input relation into
 * projected output rows. Before the task runs, callers set the join condition and a projection
 * mapping whose indices address the joined tuple: the left columns come first, then the right
 * ones. createLeftInput and createRightInput read the first and second data inputs from the
 * services' data store. createExecutor hands back the subclass's JoinWorker, whose prepare step
 * sums the partition counts and sizes into the shared JoinReport. Projection then uses the mapping
 * to pick fields or values from the left or right side.
 */
package io.siren.federate.core.task.join;

import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.tuple.DataStoreReader;
import io.siren.federate.core.io.tuple.SchemaHolder;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.partition.Partitions;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TaskServices;
import io.siren.federate.core.task.TimedTask;
import io.siren.federate.core.task.TimeoutTaskReport;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractJoinTask extends TimedTask<TaskServices> {

	/**
	 * Indices into the joined tuple, with left columns before right ones. It is null until
	 * setProjectionMapping runs, so the mapping must be set before newProjection or before any
	 * subclass builds field lists from it.
	 */
	protected int[] projection;

	/**
	 * Stays null until setJoinCondition is called. The setter rejects null, so once set it is
	 * never null.
	 */
	protected JoinCondition joinCondition;

	protected Logger logger;

	public AbstractJoinTask(String jobId) {
		super(jobId);
	}

	@Override
	public void open(TaskServices taskContext) {
		super.open(taskContext);
		// The logger is set only here, so it is null until open runs. getClass() names the logger
		// after the concrete subclass.
		this.logger = LogManager.getLogger(getClass());
	}

	/**
	 * The array is passed by reference, not copied. A Projection therefore keeps whichever array
	 * was current when it was built, even if setProjectionMapping later replaces the field.
	 */
	public Projection newProjection() {
		return new Projection(this.projection);
	}

	/**
	 * Maps the schema of the joined tuple into the projected (outgoing) schema
	 *
	 * @param projectionMapping the projection mapping
	 */
	public void setProjectionMapping(int[] projectionMapping) {
		// Objects.requireNonNull throws NullPointerException on a null mapping, so a bad call
		// fails here rather than later during a join.
		this.projection = Objects.requireNonNull(projectionMapping);
	}

	JoinCondition getJoinCondition() {
		return joinCondition;
	}

	public void setJoinCondition(JoinCondition condition) {
		this.joinCondition = Objects.requireNonNull(condition);
	}

	/**
	 * By position, the left relation is data input 0 and the right relation is data input 1.
	 * getFirstInput returns the same element as this method.
	 */
	private DataId getLeftRelation() {
		return getDataInputs()[0];
	}

	/**
	 * Each call builds a new DataStoreReader over the services' data store. An IOException becomes
	 * an unchecked TaskException that carries the job id and task type.
	 */
	Partitions createLeftInput() {
		try {
			DataStoreReader tuplesFactory = new DataStoreReader(getServices().getDataStore());
			return tuplesFactory.getDataEntry(getJobId(), getLeftRelation());
		} catch (IOException e) {
			throw new TaskException(getJobId(), getType(), "Could not retrieve left input relation", e);
		}
	}

	private DataId getRightRelation() {
		return getDataInputs()[1];
	}

	Partitions createRightInput() {
		try {
			DataStoreReader tuplesFactory = new DataStoreReader(getServices().getDataStore());
			return tuplesFactory.getDataEntry(getJobId(), getRightRelation());
		} catch (IOException e) {
			throw new TaskException(getJobId(), getType(), "Could not retrieve right input relation", e);
		}
	}

	protected DataId getFirstInput() {
		return getDataInputs()[0];
	}

	/**
	 * The cast throws ClassCastException if the report held by the superclass is not a JoinReport.
	 */
	public JoinReport getJoinReport() {
		return (JoinReport) super.getTaskReport();
	}

	@Override
	protected abstract JoinWorker createWorker();

	/**
	 * getTaskReport and getReport both return the same JoinReport object.
	 */
	@Override
	public TimeoutTaskReport getTaskReport() {
		return getJoinReport();
	}

	/**
	 * The runner is the subclass's worker, so what execution does is decided entirely by
	 * createWorker.
	 */
	@Override
	protected TaskRunner createExecutor() {
		return createWorker();
	}

	@Override
	public TaskReport getReport() {
		return getJoinReport();
	}

	/**
	 * An inner, non-static class, so each worker is bound to its enclosing task and holds both
	 * input partition sets for the whole execution.
	 */
	public abstract class JoinWorker extends CancellableTask2.ExecutionWorker {

		final Partitions leftInput;

		final Partitions rightInput;

		JoinWorker(Partitions leftInput, Partitions rightInput, JoinReport report, ExecutorService workerExecutor) {
			super(report, workerExecutor);
			this.leftInput = leftInput;
			this.rightInput = rightInput;
		}

		// records the counts and sizes of the left and right inputs in the report
		@Override
		protected void prepare() {
			((JoinReport)report).setLeftDataInCount(leftInput.streamOutputs().mapToInt(Partition::size).sum());
			((JoinReport)report).setLeftDataInSize(leftInput.streamOutputs().mapToLong(Partition::getSizeInBytes).sum());
			((JoinReport)report).setRightDataInCount(rightInput.streamOutputs().mapToInt(Partition::size).sum());
			((JoinReport)report).setRightDataInSize(rightInput.streamOutputs().mapToLong(Partition::getSizeInBytes).sum());
		}
	}

	protected static class Projection {

		private final int[] mapping;

		Projection(int[] projectionMapping) {
			this.mapping = projectionMapping;
		}

		/*
		 * Builds the projected fields from the left and right fields. Mapping
		 * indices past the left fields refer to the right fields.
		 */
		static ProjectField[] combineFields(int[] projectionMapping, ProjectField[] leftFields,
				ProjectField[] rightFields) {
			// The output has one field per mapping entry. For example, with 3 left fields and a
			// mapping of [0, 4, 2], the result is left[0], right[1], left[2].
			ProjectField[] joinFields = new ProjectField[projectionMapping.length];
			int leftTupleSize = leftFields.length;

			for (int i = 0; i < projectionMapping.length; i++) {
				int mapping = projectionMapping[i];
				// Indices below the left width select left fields. Any other index is shifted down
				// by that width to select a right field.
				if (mapping < leftTupleSize) {
					joinFields[i] = leftFields[mapping];
				} else {
					joinFields[i] = rightFields[mapping - leftTupleSize];
				}
			}
			return joinFields;
		}

		/**
		 * Here the mapping indexes one vectors array directly, with no left/right split. Row
		 * `cursor` of each mapped vector is written into output slot i, and the caller's holder is
		 * filled and returned rather than a new one being made.
		 */
		public SchemaHolder projectRow(int cursor, ValueVector[] vectors, SchemaHolder output) {
			for (int i = 0; i < this.mapping.length; i++) {
				vectors[this.mapping[i]].getValue(cursor, output.getValue(i));
			}
			return output;
		}

		/**
		 * Copies the projected values of the left and right rows into the output
		 * holder. Mapping indices past the left vectors refer to the right vectors.
		 */
		public SchemaHolder projectJoinRow(ValueVector[] leftVectors, int leftCursor, ValueVector[] rightVectors,
				int rightCursor, SchemaHolder output) {
			// The split point is the number of left vectors. For example, with 2 left vectors and
			// a mapping of [1, 3], slot 0 reads leftVectors[1] at leftCursor and slot 1 reads
			// rightVectors[1] at rightCursor.
			int leftTupleSize = leftVectors.length;

			for (int i = 0; i < this.mapping.length; i++) {
				int mapping = this.mapping[i];

				if (mapping < leftTupleSize) {
					leftVectors[mapping].getValue(leftCursor, output.getValue(i));
				} else {
					rightVectors[mapping - leftTupleSize].getValue(rightCursor, output.getValue(i));
				}
			}
			return output;
		}
	}
}
