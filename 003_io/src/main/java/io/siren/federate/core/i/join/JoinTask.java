/*
 * Base for parallel join tasks that read two relations from the task's data store and write joined
 * tuples to one output relation. During initialize it opens inputs for the left relation (input 0)
 * and the right relation (input 1) and derives the output schema from them through Projection. It
 * then builds a TupleCollectorManager from that schema, and release later closes it. Subclasses
 * supply createJoinTask, whose ParallelJoinTask worker first totals tuple counts and byte sizes of
 * both sides into the join report. setProjectionMapping must be called before initialize, because
 * a null mapping makes getProjection fail and initialize then throws TaskException.
 */
package io.siren.federate.core.i.join;

import io.siren.federate.core.threadpool.BoundedExecutor;
import io.siren.federate.core.data.relation.DataId;
import io.siren.federate.core.data.schema.ColumnMetadata;
import io.siren.federate.core.data.tuple.MutableTuple;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.input.TupleInputs;
import io.siren.federate.core.input.TupleMetadata;
import io.siren.federate.core.upload.TupleCollectorManager;
import io.siren.federate.core.upload.TupleCollectorManagerFactory;
import io.siren.federate.core.data.tuple.input.TuplesInput;
import io.siren.federate.core.plan.join.condition.JoinCondition;
import io.siren.federate.core.task.JoinTaskReport;
import io.siren.federate.core.task.ParallelTask;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskWorker;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JoinTask extends ParallelTask<TaskInitializationContext> {
  /**
   * Each entry is an index into the left columns followed by the right columns, and output column
   * i takes the value at index projectionMapping[i].
   */
  private int[] projectionMapping;
  private JoinCondition joinCondition;
  private TupleCollectorManager tupleCollector;
  protected Logger logger;

  public JoinTask(String jobId) {
    super(jobId);
  }

  @Override
  public void initialize(TaskInitializationContext taskContext) {
    super.initialize(taskContext);
    // The logger is bound to the concrete subclass and exists only after initialize, so subclass
    // code that logs earlier would hit null.
    this.logger = LoggerFactory.getLogger(this.getClass());
    // Any failure while opening the inputs, building the schema or creating the collector surfaces
    // here as a TaskException.
    this.tupleCollector = createTupleCollector(taskContext);
  }

  @Override
  public void release() {
    // The close sits in try/finally so that super.release still runs if close throws. The null
    // check covers a release after an initialize that failed before the collector was assigned.
    try {
      if (tupleCollector != null) {
        tupleCollector.close();
      }
    } finally {
      super.release();
    }
  }

  private TupleCollectorManager createTupleCollector(TaskInitializationContext taskContext) {
    try {
      // These inputs are opened only to read their schemas, because the worker built by
      // createJoinTask opens fresh inputs of its own.
      final TuplesInput leftInput = createLeftPartitions();
      final TuplesInput rightInput = createRightPartitions();
      String sourceId = taskContext.clusterService.getNodeName();
      // For example, with a left schema of 3 columns, a right schema of 2 columns and mapping [0,
      // 4], the output schema is left column 0 followed by right column 1.
      final TupleMetadata tupleSchema = getProjection().projectSchema(leftInput.getSchema(), rightInput.getSchema());
      final TupleCollectorManagerFactory tupleCollectorFactory =
          new TupleCollectorManagerFactory(taskContext, getCollectorSettings());
      return tupleCollectorFactory.createCollectorManager(getTaskId(), tupleSchema, getJobId(), getOutputRelation(), sourceId, getCollectorOptions());
    } catch (Exception e) {
      throw new TaskException(getJobId(), getType(), e);
    }
  }

  public Projection getProjection() {
    // Each call builds a new Projection with its own output buffer, which is how separate callers
    // avoid sharing the tuple that project overwrites.
    return new Projection(projectionMapping);
  }

  public void setProjectionMapping(int[] projectionMapping) {
    this.projectionMapping = projectionMapping;
  }

  protected TupleCollectorManager getTupleCollector() {
    return tupleCollector;
  }

  public JoinCondition getJoinCondition() {
    return joinCondition;
  }

  public void setJoinCondition(JoinCondition condition) {
    this.joinCondition = condition;
  }

  protected DataId getLeftRelation() {
    return getInputs()[0];
  }

  protected TuplesInput createLeftPartitions() {
    try {
      TupleInputs tuplesFactory = new TupleInputs(getContext().getDataStore());
      return tuplesFactory.createTuplesInput(getJobId(), getLeftRelation());
    } catch (IOException e) {
      throw new TaskException(getJobId(), getType(),
          "Could not retrieve left input relation", e);
    }
  }

  protected DataId getRightRelation() {
    return getInputs()[1];
  }

  protected TuplesInput createRightPartitions() {
    try {
      TupleInputs tuplesFactory = new TupleInputs(getContext().getDataStore());
      return tuplesFactory.createTuplesInput(getJobId(), getRightRelation());
    } catch (IOException e) {
      throw new TaskException(getJobId(), getType(),
          "Could not retrieve right input relation", e);
    }
  }

  protected DataId getOutputRelation() {
    return getOutputs()[0];
  }

  public JoinReport getJoinReport() {
    // The cast holds only if the subclass's report factory returns a JoinReport.
    return (JoinReport)super.getTaskReport();
  }

  /**
   * This is an inner, non-static class, so its workers use the enclosing task's settings. prepare
   * fills the report before the subclass's execute runs.
   */
  public abstract class ParallelJoinTask<E extends JoinReport> extends ParallelTask<TaskInitializationContext>.Worker<E> {
    protected final TuplesInput leftPartitions;
    protected final TuplesInput rightPartitions;

    public ParallelJoinTask(
        TuplesInput leftPartitions,
        TuplesInput rightPartitions,
        E report,
        BoundedExecutor workerExecutor) {
      super(report, workerExecutor);
      this.leftPartitions = leftPartitions;
      this.rightPartitions = rightPartitions;
    }

    @Override
    protected void prepare() {
      final TupleMetadata leftSchema = leftPartitions.getSchema();
      // Tuple counts are summed over every partition of the left input.
      final int leftTupleCount = leftPartitions.getPartitions()
          .stream()
          .mapToInt(tuplesInput -> tuplesInput.getTupleCount())
          .sum();
      report.setLeftTupleCount(leftTupleCount);
      // The count is widened to long before multiplying so the size cannot overflow int. For
      // example, 1,000,000 tuples of 4,096 bytes each give 4,096,000,000 bytes, which is above
      // Integer.MAX_VALUE.
      report.setLeftSizeInBytes((long) leftTupleCount * leftSchema.getTupleSizeInBytes());

      final TupleMetadata rightSchema = rightPartitions.getSchema();
      final int rightTupleCount = rightPartitions.getPartitions()
          .stream()
          .mapToInt(tuplesInput -> tuplesInput.getTupleCount())
          .sum();
      report.setRightTupleCount(rightTupleCount);
      report.setRightSizeInBytes((long) rightTupleCount * rightSchema.getTupleSizeInBytes());
    }
  }

  @Override
  protected abstract ParallelJoinTask createJoinTask();

  @Override
  public JoinTaskReport getTaskReport() {
    return getJoinReport();
  }

  @Override
  protected TaskWorker createWorker() {
    return createJoinTask();
  }

  @Override
  public TaskReport getReport() {
    return getJoinReport();
  }

  /**
   * Maps a pair of input tuples or schemas onto the output layout given by the index mapping.
   */
  protected static class Projection {
    private final int[] projectionMapping;
    private final MutableTuple outputTuple;

    Projection(int[] projectionMapping) {
      this.projectionMapping = projectionMapping;
      this.outputTuple = new MutableTuple(projectionMapping.length);
    }

    /**
     * With a left tuple of size 3 and mapping [0, 4], output[0] is left[0] and output[1] is
     * right[4 - 3] = right[1]. The same MutableTuple is returned each time and is overwritten by
     * the next call.
     */
    public Tuple project(Tuple leftTuple, Tuple rightTuple) {
      int leftTupleSize = leftTuple.size();

      for (int i = 0; i < projectionMapping.length; i++) {
        int mapping = this.projectionMapping[i];

        long v;
        if (mapping < leftTupleSize) {
          v = leftTuple.get(mapping);
        } else {
          v = rightTuple.get(mapping - leftTupleSize);
        }
        outputTuple.set(i, v);
      }

      return this.outputTuple;
    }

    /**
     * Every mapping entry is used as a left index here, so this works only when all entries are
     * below the left tuple size.
     */
    public Tuple projectLeft(Tuple leftTuple) {

      for (int i = 0; i < projectionMapping.length; i++) {
        int mapping = this.projectionMapping[i];
        long v = leftTuple.get(mapping);

        outputTuple.set(i, v);
      }

      return this.outputTuple;
    }

    /**
     * The same index rule applied to column metadata, but unlike project it builds a new
     * TupleMetadata on every call.
     */
    public TupleMetadata projectSchema(TupleMetadata leftTupleSchema, TupleMetadata rightTupleSchema) {
      final TupleMetadata newTupleSchema = new TupleMetadata(projectionMapping.length);

      int leftTupleSize = leftTupleSchema.size();
      for (int i = 0; i < projectionMapping.length; i++) {
        int mapping = this.projectionMapping[i];

        ColumnMetadata v;
        if (mapping < leftTupleSize) {
          v = leftTupleSchema.get(mapping);
        } else {
          v = rightTupleSchema.get(mapping - leftTupleSize);
        }
        newTupleSchema.set(i, v);
      }

      return newTupleSchema;
    }
  }
}
