/*
 * Base for join tasks that read two input relations and write joined tuples. prepare opens the
 * left and right inputs by the task's first and second input ids, merges their fields through the
 * projection mapping, and creates a collector manager that writes to the first output id.
 * setProjectionMapping must therefore be called before prepare, and close releases the collector
 * before the parent's resources. Subclasses supply the worker runner, whose prepare step totals
 * the tuple counts and byte sizes of both inputs into the shared JoinReport. JoinProjection places
 * each output column by its index into the left columns followed by the right columns.
 */
package io.siren.federate.core.hashjoin;

import io.siren.federate.core.algebra.join.condition.JoinCondition;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.tuple.DataService;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.batch.PacketSource;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollectorManagerFactory;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.CancellableTask2;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;
import io.siren.federate.core.task2.TimeLimitedTask;
import io.siren.federate.core.task2.TimedOutReport;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.arrow.vector.types.pojo.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for join algorithms.
 *
 */
public abstract class AbstractJoinOperator extends TimeLimitedTask<TaskContext> {

	/**
	 * Entry i is the source of output column i, counted over the left columns first and then the
	 * right ones; a value of leftFields.length or more refers to a right column.
	 */
	private int[] projectionMapping;

	private JoinCondition condition;

	private TupleCollectorManager joinTuples;

	protected Logger log;

	public AbstractJoinOperator(String jobId) {
		super(jobId);
	}

	@Override
	public void prepare(TaskContext taskContext) {
		super.prepare(taskContext);
		// The logger is only assigned here, so it is null until prepare has run.
		log = LoggerFactory.getLogger(this.getClass());
		joinTuples = createTupleCollector(taskContext);
	}

	@Override
	public void close() {
		try {
			// The null check covers a close that comes before prepare, or after
			// createTupleCollector threw.
			if (joinTuples != null) {
				joinTuples.close();
			}
		} finally {
			super.close();
		}
	}

	private TupleCollectorManager createTupleCollector(TaskContext taskContext) {
		try {
			PacketSource leftInput = createLeftInput();
			PacketSource rightInput = createRightInput();

			// The local node name becomes the collector's source id.
			String sourceId = taskContext.clusterService.getNodeName();
			ProjectField[] joinFields = JoinProjection.mergeFields(projectionMapping, leftInput.getFields(),
					rightInput.getFields());
			TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext,
					getPartitionsPerNode());
			return tupleCollectorFactory.createCollectorManager(getCurrentReport(), joinFields, getJobId(),
					getOutputSchema(), sourceId, getTaskException());
		} catch (Exception e) {
			throw new TaskException(getJobId(), getTaskType(), e);
		}
	}

	public JoinProjection getProjection() {
		// Requires prepare to have run, because the schema comes from the collector that prepare
		// creates.
		return new JoinProjection(projectionMapping, joinTuples.getSchema());
	}

	public void setProjectionMapping(int[] projectionMapping) {
		this.projectionMapping = Objects.requireNonNull(projectionMapping);
	}

	TupleCollectorManager getJoinTuples() {
		return joinTuples;
	}

	JoinCondition getCondition() {
		return condition;
	}

	public void setCondition(JoinCondition condition) {
		this.condition = Objects.requireNonNull(condition);
	}

	private DataId getLeftField() {
		return getInputIds()[0];
	}

	PacketSource createLeftInput() {
		try {
			// Each call builds a new DataService from the task settings and opens a fresh source,
			// and createTupleCollector calls each of these openers once.
			DataService tuplesFactory = new DataService(getTaskContext().getSettings());
			return tuplesFactory.open(getJobId(), getLeftField());
		} catch (IOException e) {
			throw new TaskException(getJobId(), getTaskType(), "Could not retrieve left input relation", e);
		}
	}

	private DataId getRightField() {
		return getInputIds()[1];
	}

	PacketSource createRightInput() {
		try {
			DataService tuplesFactory = new DataService(getTaskContext().getSettings());
			return tuplesFactory.open(getJobId(), getRightField());
		} catch (IOException e) {
			throw new TaskException(getJobId(), getTaskType(), "Could not retrieve right input relation", e);
		}
	}

	protected DataId getOutputSchema() {
		return getOutputIds()[0];
	}

	public JoinReport getReport() {
		// Casts the parent's report, so the report the task was given must be a JoinReport or this
		// throws ClassCastException.
		return (JoinReport) super.getTimedOutReport();
	}

	@Override
	public TimedOutReport getTimedOutReport() {
		return getReport();
	}

	@Override
	public TaskReport getTaskReport() {
		return getReport();
	}

	@Override
	protected abstract WorkerJoinTask<? extends JoinReport> newCancellableRunner();

	@Override
	protected TaskRunner newRunner() {
		// Requests for a plain runner are served by the subclass's cancellable worker.
		return newCancellableRunner();
	}

	public abstract class WorkerJoinTask<E extends JoinReport> extends
			CancellableTask2<TaskContext>.CancellableRunner<E> {
		final PacketSource leftPartitions;
		final PacketSource rightPartitions;

		WorkerJoinTask(PacketSource leftPartitions, PacketSource rightPartitions, E report,
				ExecutorService workerExecutor) {
			super(report, workerExecutor);
			this.leftPartitions = leftPartitions;
			this.rightPartitions = rightPartitions;
		}

		@Override
		protected void prepare() {
			// getGroups is called again for every total because a Java stream can be consumed only
			// once.
			report.setLeftTuplesInCount(leftPartitions.getGroups().mapToInt(PacketGroup::size).sum());
			report.setLeftTuplesInSize(leftPartitions.getGroups().mapToInt(PacketGroup::sizeInBytes).sum());

			report.setRightTuplesInCount(rightPartitions.getGroups().mapToInt(PacketGroup::size).sum());
			report.setRightTuplesInSize(rightPartitions.getGroups().mapToInt(PacketGroup::sizeInBytes).sum());
		}
	}

	/**
	 * A projection that works on join tuples formed by a pair of left tuple and
	 * right tuple.
	 *
	 */
	protected static class JoinProjection {

		private final int[] projectionMapping;

		JoinProjection(int[] projectionMapping, Schema joinSchema) {
			this.projectionMapping = projectionMapping;
		}

		static ProjectField[] mergeFields(int[] projectionMapping, ProjectField[] leftFields,
				ProjectField[] rightFields) {
			// Example: left fields [a, b], right fields [c, d] and mapping [3, 0] give [d, a],
			// since 3 - 2 = 1 picks right field d.
			ProjectField[] joinFields = new ProjectField[projectionMapping.length];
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

		public Tuple projectVectors(int cursor, ValueVector[] vectors, Tuple output) {
			for (int i = 0; i < projectionMapping.length; i++) {
				// The vectors are indexed directly by the mapping, so the array must hold the left
				// columns followed by the right columns, in the layout that mergeFields assumes.
				vectors[projectionMapping[i]].getValue(cursor, output.getHolder(i));
			}
			return output;
		}

		public Tuple projectPair(ValueVector[] leftVectors, int leftCursor, ValueVector[] rightVectors, int rightCursor,
				Tuple output) {
			// Left vectors are told apart by leftVectors.length, which must equal the left field
			// count used in mergeFields or the columns shift.
			int leftTupleSize = leftVectors.length;
			for (int i = 0; i < projectionMapping.length; i++) {
				int mapping = projectionMapping[i];
				if (mapping < leftTupleSize) {
					leftVectors[mapping].getValue(leftCursor, output.getHolder(i));
				} else {
					rightVectors[mapping - leftTupleSize].getValue(rightCursor, output.getHolder(i));
				}
			}
			return output;
		}
	}

}
