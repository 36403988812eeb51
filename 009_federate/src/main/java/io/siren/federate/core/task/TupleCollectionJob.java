/*
 * Reads every tuple from the partitions of the job's first input data id and passes each one to a
 * subclass's processTuple together with a collector. Afterwards it stores the output counts in the
 * report. setup builds the collector manager from the output schema of the first output data id,
 * so collector settings and output ids must be set before setup. close releases the manager before
 * the inherited buffer.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.config.collector.CollectorSettings;
import io.siren.federate.core.data.common.DataId;
import io.siren.federate.core.data.tuple.OutputSchema;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.TupleSetFactory;
import io.siren.federate.core.data.tuple.collector.Collector;
import io.siren.federate.core.data.tuple.collector.CollectorManager;
import io.siren.federate.core.data.tuple.collector.TupleCollectorFactory;
import io.siren.federate.core.data.tuple.input.Partition;
import io.siren.federate.core.data.tuple.input.Partition.PartitionBatchIterator;
import io.siren.federate.core.data.tuple.input.TupleBatch;
import io.siren.federate.core.data.tuple.input.TupleBatch.TupleBatchIterator;

import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TupleCollectionJob extends Job {

	/**
	 * Filled by the override of setCollectorSettings below and read only when setup builds the
	 * collector manager.
	 */
	private CollectorSettings collectorSettings;
	protected Logger logger;
	private CollectorManager tupleCollector;

	public TupleCollectionJob(String jobId) {
		super(jobId);
	}

	@Override
	public void setCollectorSettings(CollectorSettings collectorSettings) {
		this.collectorSettings = collectorSettings;
	}

	protected CollectorManager getTupleCollector() {
		return tupleCollector;
	}

	/**
	 * Only the first id is used; an empty id array makes this throw
	 * ArrayIndexOutOfBoundsException.
	 */
	protected DataId getInputDataId() {
		return getInputDataIds()[0];
	}

	protected DataId getOutputDataId() {
		return getOutputDataIds()[0];
	}

	@Override
	public void setup(TaskContext taskContext) {
		// Must come first: createTupleCollector needs the staging service and the buffer that
		// Job.setup assigns.
		super.setup(taskContext);
		logger = Loggers.getLogger(getClass(), taskContext.settings);
		tupleCollector = createTupleCollector(taskContext);
	}

	@Override
	public void close() {
		// The finally block still closes the buffer if closing the collector manager throws.
		try {
			if (tupleCollector != null) {
				tupleCollector.close();
			}
		} finally {
			super.close();
		}
	}

	/**
	 * Any exception, including a missing output id, is wrapped in a TaskException carrying the job
	 * id and name. The output schema comes from partitions created for the output id with an empty
	 * list, and the collector's source id is this node's name.
	 */
	private CollectorManager createTupleCollector(TaskContext taskContext) {
		try {
			TupleSetFactory tuplesFactory = new TupleSetFactory(getDataStagingService().getDataStore());
			OutputSchema outputSchema = tuplesFactory.createPartitions(getJobId(), getOutputDataId(),
					Collections.emptyList()).getOutputSchema();
			String sourceId = taskContext.clusterService.nodeName();
			TupleCollectorFactory tupleCollectorFactory = new TupleCollectorFactory(taskContext, getListener());
			return tupleCollectorFactory.createCollectorManager(collectorSettings, outputSchema, getJobId(),
					getOutputDataId(), sourceId, getBuffer());
		} catch (Exception e) {
			throw new TaskException(getJobId(), getJobName(), e);
		}
	}

	@Override
	protected abstract TupleCollectionTask createTask();

	/**
	 * Defines a means to collect tuples and write into a collector.
	 */
	public abstract class TupleCollectionTask<R extends TupleCollectionReport> extends Task2<TupleCollectionReport> {

		public TupleCollectionTask(R report) {
			super(report);
		}

		@Override
		protected final void doExecute() {
			try {
				TupleSetFactory tuplesFactory = new TupleSetFactory(getDataStagingService().getDataStore());
				Partition tuplePartitionsInput = tuplesFactory.createPartitions(getJobId(), getInputDataId(),
						Collections.emptyList());
				// With empty input no collector is created and the manager's finish is not called,
				// so the output counts in the report stay 0.
				if (tuplePartitionsInput.isEmpty()) {
					return;
				}
				// Try-with-resources closes the collector after the flush, and also when
				// processing throws.
				try (Collector collector = tupleCollector.createCollector()) {
					PartitionBatchIterator tupleCollectionIterator = tuplePartitionsInput.iterator();
					while (tupleCollectionIterator.hasNext()) {
						TupleBatch tupleCollectionInput = tupleCollectionIterator.next();
						TupleBatchIterator tupleIterator = tupleCollectionInput.iterator();
						while (tupleIterator.hasNext()) {
							// Counted before processTuple, so every tuple read counts as input
							// whatever processTuple does with it; for example, two batches of
							// three tuples give tuplesIn 6.
							report.countTupleIn();
							processTuple(tupleIterator.next(), collector);
						}
					}
					// Flushes the tuple collector
					collector.flush();
				}
				// The manager is finished only after the collector is closed, and its totals are
				// read after that.
				tupleCollector.finish();
				// Update the task report with the collected metrics
				report.setTuplesOutSize(tupleCollector.getTuplesOutSize());
				report.setTuplesOut(tupleCollector.getTuplesOut());
			} catch (IOException e) {
				logger.error("[Job: {}][Task: {}] Error while iterating over the tuples", getJobId(), getJobName());
				throw new TaskException(getJobId(), getJobName(), "Error while iterating over the tuples", e);
			}
		}

		public abstract void processTuple(Tuple t, Collector tupleCollector);

	}

	public abstract static class TupleCollectionReport extends TaskReport {

		private int tuplesIn = 0;
		private int tuplesOut = 0;
		private long tuplesOutSize = 0;

		void countTupleIn() {
			tuplesIn++;
		}

		public void setTuplesOutSize(long tuplesOutSize) {
			this.tuplesOutSize = tuplesOutSize;
		}

		void setTuplesOut(int tuplesOut) {
			this.tuplesOut = tuplesOut;
		}

		@Override
		public long getTuplesOutSize() {
			return tuplesOutSize;
		}

		@Override
		public long getTuplesOut() {
			return tuplesOut;
		}

		@Override
		public long getTuplesIn() {
			return tuplesIn;
		}

		@Override
		public long getTuplesInSize() {
			// Not applicable
			return -1;
		}

		@Override
		public void readFrom(StreamInput in) throws IOException {
			// The read order must match writeTo exactly: base fields first, then tuplesIn,
			// tuplesOut and tuplesOutSize.
			super.readFrom(in);
			tuplesIn = in.readVInt();
			tuplesOut = in.readVInt();
			tuplesOutSize = in.readLong();
		}

		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			out.writeVInt(tuplesIn);
			out.writeVInt(tuplesOut);
			out.writeLong(tuplesOutSize);
		}

		@Override
		public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
			super.toXContent(builder, params);
			builder.field("tuples_in_count", tuplesIn);
			builder.field("tuples_out_count", tuplesOut);
			builder.field("tuples_out_size", tuplesOutSize);
			return builder;
		}

	}

}
