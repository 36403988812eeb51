/*
 * Statistics for one join. The worker task fills in tuple counts and byte sizes for each input
 * side, and the list of per-worker reports gives the output totals and the average duration. The
 * stream form holds the parent's fields and then the four side totals, in an order the stream
 * constructor reads back; this class's writeTo does not write the worker list. toXContent renders
 * the parent's content, then a summary object, then one object for each worker.
 */
package io.siren.federate.core.hashjoin;

import io.siren.federate.core.task2.TimedOutReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A report on a Join operation.
 *
 */
public abstract class JoinReport<WorkerReport extends JoinReport.WorkerReport> extends TimedOutReport {

	/**
	 * Total amount of tuples at left
	 */
	private int leftTuplesInCount = 0;
	/**
	 * Total amount of right tuples in
	 */
	private int rightTuplesInCount = 0;

	/**
	 * Total amount of left data in bytes
	 */
	private long leftTuplesInSize = 0L;

	/**
	 * Collections.synchronizedList makes single calls such as add and get synchronized with each
	 * other.
	 */
	protected final List<WorkerReport> workers = Collections.synchronizedList(new ArrayList<>());

	private long rightTuplesInSize = 0L;

	public JoinReport() {
	}

	/**
	 * The read order must match writeTo: left count (int), left size (long), right count (int),
	 * right size (long); the worker list starts empty.
	 */
	public JoinReport(StreamInput in) throws IOException {
		super(in);
		this.leftTuplesInCount = in.readInt();
		this.leftTuplesInSize = in.readLong();
		this.rightTuplesInCount = in.readInt();
		this.rightTuplesInSize = in.readLong();
	}

	/**
	 * Subclasses decide which WorkerReport type each worker gets.
	 */
	abstract WorkerReport newWorkerReport();

	@Override
	public int getTuplesInCount() {
		// This is int addition, so a combined count above Integer.MAX_VALUE wraps around.
		return getLeftTuplesInCount() + getRightTuplesInCount();
	}

	@Override
	public long getDataSize() {
		return getLeftTuplesInSize() + getRightTuplesInSize();
	}

	public void setLeftTuplesInSize(long leftTuplesInSize) {
		this.leftTuplesInSize = leftTuplesInSize;
	}

	public long getLeftTuplesInSize() {
		return leftTuplesInSize;
	}

	public void setLeftTuplesInCount(int leftTuplesInCount) {
		this.leftTuplesInCount = leftTuplesInCount;
	}

	public int getLeftTuplesInCount() {
		return leftTuplesInCount;
	}

	public void setRightTuplesInSize(long rightTuplesInSize) {
		this.rightTuplesInSize = rightTuplesInSize;
	}

	public long getRightTuplesInSize() {
		return rightTuplesInSize;
	}

	public void setRightTuplesInCount(int rightTuplesInCount) {
		this.rightTuplesInCount = rightTuplesInCount;
	}

	public int getRightTuplesInCount() {
		return rightTuplesInCount;
	}

	@Override
	public int getTuplesOutCount() {
		// Sums only the workers added so far; an empty list gives 0.
		return workers.stream().mapToInt(workerReport -> workerReport.getTuplesOutCount()).sum();
	}

	@Override
	public long getTuplesOutSize() {
		return workers.stream().mapToLong(workerReport -> workerReport.getTuplesOutSize()).sum();
	}

	public long getAverageTookMillis() {
		// Workers that took 10 ms and 15 ms average 12 ms, because integer division truncates;
		// with no workers the result is 0 rather than a division by zero.
		return workers.size() == 0 ? 0L
				: workers.stream().mapToLong(workerReport -> workerReport.getTookMillis()).sum() / workers.size();
	}

	public String getThroughput() {
		// The duration is floored at 1 ms to avoid division by zero. For example, 2,097,152 bytes
		// over 1000 ms is 2097.152 bytes/ms, which is 2,097,152 bytes/s and is printed as "2.00
		// MB/s".
		double tuplesInInBytesPerMillis = (double) (getLeftTuplesInSize() + getRightTuplesInSize()) / Math.max(1L, getDurationMillis());
		double tuplesInInBytesPerSecond = tuplesInInBytesPerMillis * 1000;

		// Locale.US fixes the decimal separator as a dot whatever the default locale is.
		return String.format(Locale.US, "%.2f MB/s", tuplesInInBytesPerSecond / (1024 * 1024));
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		// The parent writes first so that the field order matches the stream constructor.
		super.writeTo(out);
		out.writeInt(leftTuplesInCount);
		out.writeLong(leftTuplesInSize);
		out.writeInt(rightTuplesInCount);
		out.writeLong(rightTuplesInSize);
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {

		super.toXContent(builder, params);

		builder.startObject("summary");
		builder = toXContentSummary(builder, params);
		builder.endObject();

		builder.startArray("workers");
		for (WorkerReport workerReport : workers) {
			builder.startObject();
			workerReport.toXContent(builder, params);
			builder.endObject();
		}
		builder.endArray();
		return builder;
	}

	protected XContentBuilder toXContentSummary(XContentBuilder builder, ToXContent.Params params) throws IOException {
		// The tuples_in array always lists the left side first and the right side second.
		builder.startArray("tuples_in");
		builder.startObject();
		builder.field("count", getLeftTuplesInCount());
		builder.humanReadableField("size_in_bytes", "size", ByteSizeValue.ofBytes(getLeftTuplesInSize()));
		builder.endObject();

		builder.startObject();
		builder.field("count", getRightTuplesInCount());
		builder.humanReadableField("size_in_bytes", "size", ByteSizeValue.ofBytes(getRightTuplesInSize()));
		builder.endObject();
		builder.endArray();

		builder.field("tuples_out_count", getTuplesOutCount());
		builder.humanReadableField("tuples_out_size_in_bytes", "tuples_out_size",
				ByteSizeValue.ofBytes(getTuplesOutSize()));

		builder.humanReadableField("avg_took_in_millis", "avg_took", new TimeValue(getAverageTookMillis()));
		builder.field("throughput", getThroughput());

		return builder;
	}

	/**
	 * Timing and tuple counts for a single worker; start and stop record wall-clock milliseconds.
	 */
	public static class WorkerReport implements Writeable {

		private long startTime;
		private long stopTime;

		private int leftTuplesInCount = 0;
		private int rightTuplesInCount = 0;
		private long leftTuplesInSize = 0L;
		private long rightTuplesInSize = 0L;

		private int tuplesOutCount = 0;
		private long tuplesOutSize = 0L;

		private long threadId;

		public WorkerReport() {
		}

		/**
		 * Reads the nine fields in exactly the order that writeTo writes them.
		 */
		public WorkerReport(StreamInput in) throws IOException {
			this.startTime = in.readLong();
			this.stopTime = in.readLong();
			this.leftTuplesInCount = in.readInt();
			this.leftTuplesInSize = in.readLong();
			this.rightTuplesInCount = in.readInt();
			this.rightTuplesInSize = in.readLong();
			this.tuplesOutCount = in.readInt();
			this.tuplesOutSize = in.readLong();
			this.threadId = in.readLong();
		}

		public void start() {
			this.startTime = System.currentTimeMillis();
		}

		public long getStartTime() {
			return startTime;
		}

		public void stop() {
			this.stopTime = System.currentTimeMillis();
		}

		public long getStopTime() {
			return stopTime;
		}

		public void setLeftTuplesInSize(long leftTuplesInSize) {
			this.leftTuplesInSize = leftTuplesInSize;
		}

		public long getLeftTuplesInSize() {
			return leftTuplesInSize;
		}

		public void setLeftTuplesInCount(int leftTuplesInCount) {
			this.leftTuplesInCount = leftTuplesInCount;
		}

		public int getLeftTuplesInCount() {
			return leftTuplesInCount;
		}

		public void setRightTuplesInSize(long rightTuplesInSize) {
			this.rightTuplesInSize = rightTuplesInSize;
		}

		public long getRightTuplesInSize() {
			return rightTuplesInSize;
		}

		public void setRightTuplesInCount(int rightTuplesInCount) {
			this.rightTuplesInCount = rightTuplesInCount;
		}

		public int getRightTuplesInCount() {
			return rightTuplesInCount;
		}

		public void setTuplesOutSize(long tuplesOutSize) {
			this.tuplesOutSize = tuplesOutSize;
		}

		public long getTuplesOutSize() {
			return tuplesOutSize;
		}

		public void setTuplesOutCount(int tuplesOutCount) {
			this.tuplesOutCount = tuplesOutCount;
		}

		public int getTuplesOutCount() {
			return tuplesOutCount;
		}

		/**
		 * Meaningful only after both start and stop have been called, since both fields default to
		 * 0.
		 */
		public long getTookMillis() {
			return stopTime - startTime;
		}

		public void setThreadId(long threadId) {
			this.threadId = threadId;
		}

		public long getThreadId() {
			return threadId;
		}

		@Override
		public void writeTo(StreamOutput out) throws IOException {
			out.writeLong(startTime);
			out.writeLong(stopTime);
			out.writeInt(leftTuplesInCount);
			out.writeLong(leftTuplesInSize);
			out.writeInt(rightTuplesInCount);
			out.writeLong(rightTuplesInSize);
			out.writeInt(tuplesOutCount);
			out.writeLong(tuplesOutSize);
			out.writeLong(threadId);
		}

		public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {

			// Writes fields into an object that the caller has already opened, as
			// JoinReport.toXContent does for each worker.
			builder.field("thread_id", getThreadId());

			builder.startObject("timestamp");
			toXContentTimestamp(builder, params);
			builder.endObject();

			builder.startArray("tuples_in");
			builder.startObject();
			builder.field("count", getLeftTuplesInCount());
			builder.humanReadableField("size_in_bytes", "size", ByteSizeValue.ofBytes(getLeftTuplesInSize()));
			builder.endObject();
			builder.startObject();
			builder.field("count", getRightTuplesInCount());
			builder.humanReadableField("size_in_bytes", "size", ByteSizeValue.ofBytes(getRightTuplesInSize()));
			builder.endObject();
			builder.endArray();

			builder.field("tuples_out_count", getTuplesOutCount());
			builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size",
					ByteSizeValue.ofBytes(getTuplesOutSize()));
			return builder;
		}

		protected XContentBuilder toXContentTimestamp(XContentBuilder builder, ToXContent.Params params) throws IOException {
			// Protected so that subclasses can add entries to the timestamp object; a TimeValue
			// built from a long is read as milliseconds.
			builder.humanReadableField("took_in_millis", "took", new TimeValue(getTookMillis()));
			builder.field("start_in_millis", getStartTime());
			builder.field("stop_in_millis", getStopTime());
			return builder;
		}
	}

}
