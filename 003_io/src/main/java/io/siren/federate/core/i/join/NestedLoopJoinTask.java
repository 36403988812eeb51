/*
 * Computes a join by testing every left tuple against every right tuple within pairs of batches
 * that share a partition id. execute walks each left partition's batches, looks up the right
 * partition with the same id, and submits one NestedLoopJoinWorker per (left batch, right batch)
 * pair to the worker executor. Each worker takes its own collector from the shared
 * TupleCollectorManager and its own WorkerReport. Once every worker has finished, the manager is
 * flushed unless the task was stopped, and it is aborted if the task was cancelled.
 * NestedLoopJoinReport keeps one WorkerReport per worker and serializes that list after the base
 * report fields.
 */
package io.siren.federate.core.i.join;

import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.input.TupleMetadata;
import io.siren.federate.core.data.tuple.collector.TupleCollector;
import io.siren.federate.core.upload.TupleCollectorManager;
import io.siren.federate.core.data.tuple.input.TupleBatch;
import io.siren.federate.core.data.tuple.input.TupleBatchesInput;
import io.siren.federate.core.plan.join.condition.JoinCondition;
import io.siren.federate.core.task.JoinTaskReport;
import io.siren.federate.core.task.ParallelTask;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class NestedLoopJoinTask extends JoinTask {

  public NestedLoopJoinTask(String jobId) {
    super(jobId);
  }

  @Override
  protected JoinTask.ParallelJoinTask<JoinReport> createJoinTask() {
    // Every call opens new left and right inputs rather than reusing those opened in initialize.
    return new ParallelJoinTask<JoinReport>(createLeftPartitions(), createRightPartitions(), getJoinReport(), getWorkerExecutor()) {
      @Override
      protected void execute() {
        final TupleCollectorManager collectorManager = getTupleCollector();
        final ParallelTask<TaskInitializationContext>.Status taskStatus = getStatus();
        NestedLoopJoinTask.this.logger.debug("[{}][{}] Start execution of task", getJobId(), getType());
        try {
          // If one of the input is empty, then the join task is also empty.
          if (leftPartitions.isEmpty()) {
            // Returning early still runs the finally block, so cancellation handling and the
            // tuple-count log happen on empty input too.
            return;
          }
          if (rightPartitions.isEmpty()) {
            return;
          }
          // The futures are kept so that allOf below can wait for every worker.
          List<CompletableFuture> completableFutures = new ArrayList<>();
          // One worker per pair of left and right batches of matching partitions
          Iterator<? extends TupleBatchesInput> leftPartitionIterator = leftPartitions.getPartitions().iterator();
          while (leftPartitionIterator.hasNext()) {
            TupleBatchesInput input = leftPartitionIterator.next();
            final TupleBatchesInput.BatchIterator leftBatchIterator = input.batchIterator();
            while (leftBatchIterator.hasNextBatch()) {
              final TupleBatch leftBatch = leftBatchIterator.nextBatch();

              // A left batch whose partition id has no right partition produces no workers. For
              // example, left partitions p0 and p1 with 2 batches each, and a right p0 with 3
              // batches, give 2 × 3 = 6 workers.
              rightPartitions.getPartition(input.getPartitionId())
                  .ifPresent((rightPartition) -> {
                    // A new right batch iterator is created for each left batch, so each right
                    // batch is paired again with every left batch of the same partition.
                    final TupleBatchesInput.BatchIterator rightBatchIterator = rightPartition.batchIterator();
                    while (rightBatchIterator.hasNextBatch()) {
                      final TupleBatch rightBatch = rightBatchIterator.nextBatch();
                      // Each worker receives a fresh Projection from getProjection, so workers
                      // never share the reused output tuple. Worker reports are created here on
                      // the submitting thread.
                      final NestedLoopJoinWorker batchNestedLoopJoin = new NestedLoopJoinWorker(getJobId(), getType(),
                              collectorManager, getJoinCondition(), getProjection(), leftBatch, rightBatch,
                              report.createWorkerReport(), taskStatus);

                      // An exception thrown by the worker's run completes this future
                      // exceptionally.
                      completableFutures.add(CompletableFuture.runAsync(batchNestedLoopJoin, getWorkerExecutor()));
                    }
                  });
            }
          }
          // allOf completes exceptionally if any worker failed. With no futures it completes at
          // once.
          final CompletableFuture allOf = CompletableFuture.allOf(completableFutures.toArray(
                  new CompletableFuture[completableFutures.size()]));
          // The callback runs whether or not a worker failed. The returned future keeps the
          // original outcome, so a worker failure is still thrown by join below.
          final CompletableFuture flush = allOf.whenCompleteAsync((result, throwable) -> {
            if (!taskStatus.isStopped()) {
              collectorManager.flush();
            }
          }, getWorkerExecutor());

          // join blocks this thread until the flush step ends and wraps any failure in
          // CompletionException.
          flush.join();
        } catch (Throwable e) {
          // The wrapper is unwrapped so that the worker's own TaskException becomes the cause that
          // gets reported.
          if (e instanceof CompletionException) {
            e = e.getCause();
          }
          throw new TaskException(getJobId(), getType(), "Could not compute parallel nested loop join", e);
        } finally {
          // This runs on success or failure alike, so a cancelled task always aborts the
          // collectors and is marked cancelled in its report.
          if (taskStatus.isCancelled()) {
            collectorManager.abort();
            report.setCancelled(true);
          }
          NestedLoopJoinTask.this.logger.debug("[{}][{}] Collected {} tuples", getJobId(), getType(), report.getTupleCount());
        }
      }
    };
  }

  @Override
  protected Status createStatus(TaskReport taskReport) {
    // The status adds only a debug log of the elapsed time after the base completion handling.
    return new Status((JoinTaskReport)taskReport) {
      @Override
      public void onCompleted() {
        super.onCompleted();
        final JoinReport report = (JoinReport)getReport();
        NestedLoopJoinTask.this.logger.debug("[{}][{}] Completed in {} ms", getJobId(), getType(), report.getTookInMillis());
      }
    };
  }

  @Override
  protected JoinTaskReport createJoinReport() {
    return new NestedLoopJoinReport();
  }

  @Override
  protected TaskReport createReport() {
    return createJoinReport();
  }

  @Override
  protected TaskWorker createWorker() {
    return createJoinTask();
  }

  /**
   * Holds one WorkerReport per submitted worker in the inherited workers list.
   */
  public static class NestedLoopJoinReport extends JoinReport<JoinReport.WorkerReport> {

    @Override
    WorkerReport createWorkerReport() {
      final WorkerReport workerReport = new WorkerReport();
      // This is called sequentially from execute while workers are being submitted, not from the
      // workers themselves.
      workers.add(workerReport);
      return workerReport;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
      super.readFrom(in);
      // addAll appends to the existing list, so this expects to read into a report whose worker
      // list is still empty. The list is written and read after the base fields, in the same
      // order.
      workers.addAll(in.readStreamableList(WorkerReport::new));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      out.writeStreamableList(workers);
    }
  }

  /**
   * Joins one left batch with one right batch. run calls prepare, performJoin and finish in that
   * order, then closes the collector.
   */
  static class NestedLoopJoinWorker implements Runnable {
    private final String jobId;
    private final String taskType;
    private final TupleCollectorManager collectorManager;
    private TupleCollector tupleCollector;
    private final JoinCondition joinCondition;
    private final Projection projection;
    private final TupleBatch leftInput;
    private final TupleBatch rightInput;
    private final JoinReport.WorkerReport report;
    private final ParallelTask<TaskInitializationContext>.Status taskStatus;

    public NestedLoopJoinWorker(String jobId, String type,
                                 TupleCollectorManager collectorManager, JoinCondition joinCondition,
                                 Projection projection, TupleBatch left, TupleBatch right,
                                 JoinReport.WorkerReport report, ParallelTask<TaskInitializationContext>.Status taskStatus) {
      this.jobId = jobId;
      this.taskType = type;
      this.collectorManager = collectorManager;
      this.joinCondition = joinCondition;
      this.projection = projection;
      this.leftInput = left;
      this.rightInput = right;
      this.report = report;
      this.taskStatus = taskStatus;
    }

    void prepare() {
      // performJoin, finish and closeCollector all rely on the collector assigned here.
      tupleCollector = collectorManager.newCollector();
      final TupleMetadata leftSchema = leftInput.getSchema();
      final int leftTupleCount = leftInput.getTupleCount();
      report.setLeftTupleCount(leftTupleCount);
      report.setLeftSizeInBytes((long) leftTupleCount * leftSchema.getTupleSizeInBytes());

      final TupleMetadata rightSchema = rightInput.getSchema();
      final int rightTupleCount = rightInput.getTupleCount();
      report.setRightTupleCount(rightTupleCount);
      report.setRightSizeInBytes((long) rightTupleCount * rightSchema.getTupleSizeInBytes());
      // Records the id of the executor thread that runs this worker.
      report.setThreadId(Thread.currentThread().getId());
    }

    void performJoin() throws IOException {
      // The predicate is fetched before the empty check, so it is requested even when nothing will
      // be joined.
      JoinCondition.Predicate equalitor = joinCondition.getPredicate();
      // One of the partition is empty
      if (leftInput.isEmpty() || rightInput.isEmpty()) {
        return;
      }
      final TupleBatch.TupleIterator leftIt = leftInput.tupleIterator();
      // The stop flag is checked only once per left tuple, so a left tuple that has started always
      // finishes its full right scan. For example, 1,000 × 1,000 tuples mean up to 1,000,000
      // predicate tests but only 1,000 stop checks.
      while (!taskStatus.isStopped() && leftIt.hasNextTuple()) {
        final Tuple leftTuple = leftIt.nextTuple();

        // A fresh iterator per left tuple restarts the scan of the right batch.
        final TupleBatch.TupleIterator rightIt = rightInput.tupleIterator();
        while (rightIt.hasNextTuple()) {
          final Tuple rightTuple = rightIt.nextTuple();

          if (equalitor.test(leftTuple, rightTuple)) {
            // project returns the reused output tuple, and collect takes it before the next
            // project call overwrites it.
            tupleCollector.collect(projection.project(leftTuple, rightTuple));
          }
        }
      }
    }

    void finish() {
      if (!taskStatus.isCancelled()) {
        // If job has been cancelled, the worker may be too early stopped, so no need to flush
        tupleCollector.flush();
      }
      // The counts are read after the optional flush, so they reflect whatever the collector
      // reports even for a cancelled job.
      report.setCollectedTupleCount(tupleCollector.getTupleCount());
      report.setCollectedSizeInBytes(tupleCollector.getSizeInBytes());
    }

    void closeCollector() {
      // The collector is null when prepare never ran because the task was already stopped, or when
      // newCollector threw.
      if (tupleCollector != null) {
        tupleCollector.close();
      }
    }

    @Override public void run() {
      try {
        // A worker that starts after the task has stopped does nothing and leaves its report
        // without start or end marks.
        if (!taskStatus.isStopped()) {
          report.markStart();
          prepare();
          performJoin();
          finish();
          report.markEnd();
        }
      } catch (Throwable t) {
        // Every throwable is wrapped, so the future fails with a TaskException that execute
        // unwraps from the CompletionException.
        throw new TaskException(jobId, taskType,
            "Unexpected error during execution of nested loop join task worker", t);
      } finally {
        closeCollector();
      }
    }
  }
}
