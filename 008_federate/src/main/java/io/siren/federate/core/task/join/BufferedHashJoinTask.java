/*
 * Builds, for each pair of left and right partitions, a runnable that performs a hash join through
 * a pipeline. The pipeline is: a HashTableTap over both partitions, the data-in report, a
 * cartesian product, doc-id and shard-dispatch operators, a segment exchange, the data-out report,
 * and finally the task's sink. Each runnable records how long it waited, skips the work if the
 * task was cancelled, and records input sizes and thread id. Any error it meets is rethrown as a
 * TaskException.
 */
package io.siren.federate.core.task.join;

import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.exec.PipelineBuilder;
import io.siren.federate.core.task.exec.join.HashTableTap;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.exec.operator.CartesianProductOperator;
import io.siren.federate.core.task.exec.operator.DocIdOperator;
import io.siren.federate.core.task.exec.operator.ReportDataInOperator;
import io.siren.federate.core.task.exec.operator.ReportDataOutOperator;
import io.siren.federate.core.task.exec.operator.SegmentExchangeOperator;
import io.siren.federate.core.task.exec.operator.ShardDispatchOperator;

public class BufferedHashJoinTask extends JoinTask {

	public BufferedHashJoinTask(String jobId) {
		super(jobId);
	}

	@Override
	protected Runnable createJoinRunnable(Partition leftBatches, Partition rightBatches, PipelineReport report) {
		return new Runnable() {

			// creation time, used to measure how long the worker waited before running
			private final long startTime = System.currentTimeMillis();

			@Override
			public void run() {
				try {
					// Waiting time is recorded before the cancellation check, so a skipped runner
					// still reports how long it sat queued.
					report.setWaitingTookInMillis(System.currentTimeMillis() - this.startTime);

					// When the task is cancelled, run returns normally: no start or stop mark is
					// set and no pipeline is built.
					if (!BufferedHashJoinTask.this.getCancellationToken().isCancelled()) {
						report.markStart();

						reportInputSizes();

						executePipeline();

						report.markStop();
					}
				} catch (Throwable t) {
					throw new TaskException(getJobId(), getType(),
							"Unexpected error during execution of hash join task worker", t);
				}
			}

			void reportInputSizes() {
				report.setLeftDataInCount(leftBatches.size());
				report.setLeftDataInSize(leftBatches.getSizeInBytes());
				report.setRightDataInCount(rightBatches.size());
				report.setRightDataInSize(rightBatches.getSizeInBytes());

				// This records the thread that actually executes the join, which can differ from
				// the thread that created the runnable.
				report.setThreadId(Thread.currentThread().getId());
			}

			void executePipeline() {
				// The tap's output schema holds the projected fields, taken from the left and
				// right partitions' field lists through the task's projection mapping.
				TapSchema tapSchema = TapSchema.of(
						Projection.combineFields(BufferedHashJoinTask.this.projection,
								leftBatches.getFields(), rightBatches.getFields()));

				JoinCondition joinCondition = BufferedHashJoinTask.this.getJoinCondition();

				// The tap receives the key lists for both sides of the join condition, along with
				// both partitions. It uses the report and the execution context's allocator.
				HashTableTap hashTableTap = new HashTableTap(BufferedHashJoinTask.this.taskResources, tapSchema,
						getExecutionContext().getAllocator(), report,
						joinCondition.getLeftKeys(),
						joinCondition.getRightKeys(),
						leftBatches, rightBatches);

				hashTableTap.setBatchSize(batchSize);

				PipelineBuilder pipelineBuilder = new PipelineBuilder(report.getPipeline());
				pipelineBuilder.setTap(hashTableTap);
				// ReportDataInOperator sits right after the tap, so it sees the tap's output.
				// ReportDataOutOperator comes after the segment exchange, just before the sink.
				pipelineBuilder.addOperator(new ReportDataInOperator(report));
				pipelineBuilder.addOperator(new CartesianProductOperator());
				pipelineBuilder.addOperator(new DocIdOperator());
				pipelineBuilder.addOperator(new ShardDispatchOperator());
				pipelineBuilder.addOperator(new SegmentExchangeOperator(exchangeService,BufferedHashJoinTask.this.taskResources));
				pipelineBuilder.addOperator(new ReportDataOutOperator(report));
				pipelineBuilder.setSink(BufferedHashJoinTask.this.sink);

				// The pipeline runs on the current thread, so markStop in run fires only after the
				// pipeline returns.
				pipelineBuilder.build().run();
			}
		};
	}
}
