/*
 * Collects metrics for a join task: left and right input counts and byte sizes, plus a list of
 * per-worker reports. Output counts, output sizes and average timings are derived from the worker
 * reports, while input totals add left and right. The stream form carries the four input fields
 * after the parent's fields, in a fixed order. The workers list is not part of it, so a report
 * read from a stream has no workers and reports zero output and zero averages. toXContent renders
 * a summary object followed by each worker report.
 */
package io.siren.federate.core.task.join;

import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.exec.TimingReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class JoinReport<WorkerReport extends JoinReport.JoinWorkerReport> extends TimeoutTaskReport {

	private int leftDataInCount = 0;

	private int rightDataInCount = 0;

	private long leftDataInSize = 0;

	private long rightDataInSize = 0;

	/**
	 * Collections.synchronizedList makes each single add or get call synchronized, so workers can
	 * append their reports concurrently.
	 */
	protected final List<WorkerReport> workers = Collections.synchronizedList(new ArrayList<>());

	public JoinReport() {
	}

	/**
	 * The fields are read in this order: left count, left size, right count, right size. The order
	 * must match writeTo exactly.
	 */
	public JoinReport(StreamInput in) throws IOException {
		super(in);
		this.leftDataInCount = in.readInt();
		this.leftDataInSize = in.readLong();
		this.rightDataInCount = in.readInt();
		this.rightDataInSize = in.readLong();
	}

	abstract WorkerReport getWorkerReport();

	@Override
	public int getDataInCount() {
		// The total is left plus right. For example, 100 left rows and 50 right rows give 150.
		return this.getLeftDataInCount() + this.getRightDataInCount();
	}

	@Override
	public long getDataInSize() {
		return this.getLeftDataInSize() + this.getRightDataInSize();
	}

	public void setLeftDataInSize(long leftDataInSize) {
		this.leftDataInSize = leftDataInSize;
	}

	public long getLeftDataInSize() {
		return this.leftDataInSize;
	}

	public void setLeftDataInCount(int leftDataInCount) {
		this.leftDataInCount = leftDataInCount;
	}

	public int getLeftDataInCount() {
		return this.leftDataInCount;
	}

	public void setRightDataInSize(long rightDataInSize) {
		this.rightDataInSize = rightDataInSize;
	}

	public long getRightDataInSize() {
		return this.rightDataInSize;
	}

	public void setRightDataInCount(int rightDataInCount) {
		this.rightDataInCount = rightDataInCount;
	}

	public int getRightDataInCount() {
		return this.rightDataInCount;
	}

	@Override
	public int getDataOutCount() {
		// This sums over worker reports, so it is 0 when no worker has registered.
		return this.workers.stream().mapToInt(TaskMetrics::getDataOutCount).sum();
	}

	@Override
	public long getDataOutSize() {
		return this.workers.stream().mapToLong(TaskMetrics::getDataOutSize).sum();
	}

	/**
	 * The empty check is needed because average() on an empty stream yields an empty
	 * OptionalDouble, and getAsDouble would throw on it. The cast truncates: for worker durations
	 * of 10 and 15 ms, the average of 12.5 becomes 12.
	 */
	public long getAvgTook() {
		return this.workers.isEmpty() ? 0L
				: (long) this.workers.stream().mapToLong(TaskMetrics::getDurationInMillis).average().getAsDouble();
	}

	public long getAvgWaitingTook() {
		return this.workers.isEmpty() ? 0L
				: (long) this.workers.stream().mapToLong(TaskMetrics::getWaitingTookInMillis).average().getAsDouble();
	}

	/**
	 * For example, 2,097,152 input bytes over 1000 ms gives about 2097 bytes/ms, which is
	 * 2,097,152 bytes/s, shown as "2.00 MB/s".
	 */
	public String getThroughput() {
		// A took of 0 counts as 1 ms, so the rate stays finite.
		double dataInInBytesPerMillis = (double) (this.getLeftDataInSize() + this.getRightDataInSize())
				/ Math.max(1L, this.getTookInMillis());

		double dataInInBytesPerSecond = dataInInBytesPerMillis * 1000;
		// Locale.US fixes the decimal separator as a dot whatever the default locale is, and 1024
		// × 1024 bytes count as one MB.
		return String.format(Locale.US, "%.2f MB/s", dataInInBytesPerSecond / (1024l * 1024l));
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		// The parent's fields are written first, then the four input fields, in the order the
		// stream constructor reads them.
		super.writeTo(out);
		out.writeInt(this.leftDataInCount);
		out.writeLong(this.leftDataInSize);
		out.writeInt(this.rightDataInCount);
		out.writeLong(this.rightDataInSize);
	}

	/*
	 * Writes the task report followed by a summary and the per-worker reports.
	 */
	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		// The parent's fields come first, then a "summary" object, then a "workers" array with one
		// object per worker report.
		super.toXContent(builder, params);

		builder.startObject("summary");
		builder = this.writeSummary(builder, params);
		builder.endObject();

		builder.startArray("workers");
		for (JoinWorkerReport workerReport : this.workers) {
			workerReport.toXContent(builder, params);
		}
		builder.endArray();
		return builder;
	}

	protected XContentBuilder writeSummary(XContentBuilder builder, ToXContent.Params params) throws IOException {
		// data_in is a two-element array, with the left input first and the right input second.
		builder.startArray("data_in");
		builder.startObject();
		builder.field("count", this.getLeftDataInCount());
		ReportFormatter.writeSize(builder, "size", this.getLeftDataInSize());
		builder.endObject();
		builder.startObject();
		builder.field("count", this.getRightDataInCount());
		ReportFormatter.writeSize(builder, "size", this.getRightDataInSize());
		builder.endObject();
		builder.endArray();

		builder.field("data_out_count", this.getDataOutCount());
		ReportFormatter.writeSize(builder, "data_out_size", this.getDataOutSize());

		ReportFormatter.writeTime(builder, "avg_took", this.getAvgTook());
		ReportFormatter.writeTime(builder, "avg_waiting_took", this.getAvgWaitingTook());
		builder.field("throughput", this.getThroughput());
		return builder;
	}

	/**
	 * Holds one worker's input counts and sizes along with its own TimingReport for the pipeline
	 * stages. The parent class supplies timing and output metrics.
	 */
	public static class JoinWorkerReport extends TaskMetrics implements ToXContentObject {

		private int leftDataInCount = 0;

		private int rightDataInCount = 0;

		private long leftDataInSize = 0;

		private long rightDataInSize = 0;

		private final TimingReport pipeline;

		public JoinWorkerReport() {
			this.pipeline = new TimingReport();
		}

		/**
		 * The read order is: parent fields, left count, left size, right count, right size, then
		 * the pipeline report. It must match writeTo below.
		 */
		public JoinWorkerReport(StreamInput in) throws IOException {
			super(in);
			this.leftDataInCount = in.readInt();
			this.leftDataInSize = in.readLong();

			this.rightDataInCount = in.readInt();
			this.rightDataInSize = in.readLong();

			this.pipeline = new TimingReport(in);
		}

		public TimingReport getPipeline() {
			return this.pipeline;
		}

		public void setLeftDataInSize(long leftDataInSize) {
			this.leftDataInSize = leftDataInSize;
		}

		public long getLeftDataInSize() {
			return this.leftDataInSize;
		}

		public void setLeftDataInCount(int leftDataInCount) {
			this.leftDataInCount = leftDataInCount;
		}

		public int getLeftDataInCount() {
			return this.leftDataInCount;
		}

		public void setRightDataInSize(long rightDataInSize) {
			this.rightDataInSize = rightDataInSize;
		}

		public long getRightDataInSize() {
			return this.rightDataInSize;
		}

		public void setRightDataInCount(int rightDataInCount) {
			this.rightDataInCount = rightDataInCount;
		}

		public int getRightDataInCount() {
			return this.rightDataInCount;
		}

		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			out.writeInt(this.leftDataInCount);
			out.writeLong(this.leftDataInSize);

			out.writeInt(this.rightDataInCount);
			out.writeLong(this.rightDataInSize);

			this.pipeline.writeTo(out);
		}

		@Override
		public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
			// The worker writes itself as a complete object, which lets the enclosing report place
			// it directly inside its "workers" array.
			builder.startObject();
			builder.field("thread_id", this.getThreadId());
			builder.startObject("timestamp");
			this.writeTimestamp(builder, params);
			builder.endObject();

			builder.startArray("data_in");
			builder.startObject();
			builder.field("count", this.getLeftDataInCount());
			ReportFormatter.writeSize(builder, "size", this.getLeftDataInSize());
			builder.endObject();
			builder.startObject();
			builder.field("count", this.getRightDataInCount());
			ReportFormatter.writeSize(builder, "size", this.getRightDataInSize());
			builder.endObject();
			builder.endArray();

			builder.field("data_in_count", this.getDataInCount());
			ReportFormatter.writeSize(builder, "data_in_size", this.getDataInSize());

			builder.field("data_out_count", this.getDataOutCount());
			ReportFormatter.writeSize(builder, "data_out_size", this.getDataOutSize());

			// The "throughput" field takes its value from getDataInThroughput, and "data_ratio"
			// takes its value from getOverallThroughput.
			builder.field("throughput", this.getDataInThroughput());
			builder.field("data_ratio", this.getOverallThroughput());

			builder.field("pipeline", this.pipeline, params);
			builder.endObject();
			return builder;
		}

		/**
		 * The "took" time range is written from the start and stop times, followed by
		 * waiting_took. The caller wraps the output in the "timestamp" object.
		 */
		protected XContentBuilder writeTimestamp(XContentBuilder builder, ToXContent.Params params) throws IOException {
			ReportFormatter.writeTimeRange(builder, "took", "start_in_millis", "stop_in_millis", this.getStartTime(), this.getStopTime());
			ReportFormatter.writeTime(builder, "waiting_took", this.getWaitingTookInMillis());

			return builder;
		}
	}
}
