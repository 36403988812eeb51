package io.siren.federate.core.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Defines a report that contains the metrics collected when the
 * {@link Job#run2()} method of a {@link Job} implementation is called.
 */
public abstract class TaskReport implements Streamable {

	private long startTime;
	private long stopTime;
	private final List<UploadMetric> uploadMetrics;

	public TaskReport() {
		this.uploadMetrics = new ArrayList<>();
	}

	/**
	 * nanoTime values mean something only as a difference from another reading on the same JVM.
	 */
	void markStart() {
		startTime = System.nanoTime();
	}

	void markStop() {
		stopTime = System.nanoTime();
	}

	void addUploadMetric(long startTimestamp, long stopTimestamp, long length, int numNodes) {
		this.uploadMetrics.add(new UploadMetric(startTimestamp, stopTimestamp, length, numNodes));
	}

	/**
	 * @return the task duration in milliseconds
	 */
	public long getDurationMillis() {
		// Each timestamp is truncated to milliseconds before subtracting. For example, start
		// 1,999,999 ns and stop 2,000,001 ns gives 1 ms.
		return ((stopTime / 1000000) - (startTime / 1000000));
	}

	/**
	 * @return the upload metrics reported by other sibling tasks via data
	 *         upload events
	 */
	public List<UploadMetric> getUploadMetrics() {
		return uploadMetrics;
	}

	/**
	 * @return the number of tuples that have been consumed from input data partitions
	 */
	public abstract long getTuplesIn();

	/**
	 * @return the number of bytes that have been read from input data partitions
	 */
	public abstract long getTuplesInSize();

	/**
	 * @return the number of tuples that have been written into output data partitions
	 */
	public abstract long getTuplesOut();

	/**
	 * @return the size in bytes of tuples that have been written into output data partitions
	 */
	public abstract long getTuplesOutSize();

	@Override
	public void readFrom(StreamInput in) throws IOException {
		startTime = in.readLong();
		stopTime = in.readLong();
		// Cleared first so reading into a reused report does not append to earlier metrics.
		uploadMetrics.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			// Arguments are evaluated left to right, matching the write order: start, stop,
			// length, nodes.
			uploadMetrics.add(new UploadMetric(in.readLong(), in.readLong(), in.readLong(), in.readInt()));
		}
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeLong(startTime);
		out.writeLong(stopTime);
		out.writeInt(uploadMetrics.size());
		for (UploadMetric uploadMetric : uploadMetrics) {
			out.writeLong(uploadMetric.startTimestamp);
			out.writeLong(uploadMetric.stopTimestamp);
			out.writeLong(uploadMetric.length);
			out.writeInt(uploadMetric.numNodes);
		}
	}

	/**
	 * The class name is written first so readTaskReport can rebuild the concrete subclass.
	 */
	public static void writeTaskReport(TaskReport c, StreamOutput out)
			throws IOException {
		out.writeString(c.getClass().getName());
		c.writeTo(out);
	}

	public static TaskReport readTaskReport(StreamInput in)
			throws IOException {
		String className = in.readString();
		TaskReport context;
		try {
			// Requires a concrete class with a public no-argument constructor; anything else is
			// wrapped in an IOException.
			context = (TaskReport) Class.forName(className).getConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("Cannot deserialise the task report object", e);
		}
		context.readFrom(in);
		return context;
	}

	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
			throws IOException {
		// Builds the task report
		builder.timeValueField("took_in_millis", "took", getDurationMillis());

		// Builds the upload metrics, if any
		builder.startArray("uploads");
		for (UploadMetric uploadMetric : uploadMetrics) {
			builder.startObject();
			builder.timeValueField("took_in_millis", "took", uploadMetric.getDurationMillis());
			builder.byteSizeField("length_in_bytes", "length", uploadMetric.getLength());
			builder.field("number_of_nodes", uploadMetric.getNumNodes());
			builder.field("throughput", uploadMetric.getThroughput());
			builder.endObject();
		}
		builder.endArray();

		return builder;
	}

	/**
	 * Contains the upload metrics
	 */
	public static final class UploadMetric {

		private final long startTimestamp;
		private final long stopTimestamp;
		private final long length;
		private final int numNodes;

		UploadMetric(long startTimestamp, long stopTimestamp, long length, int numNodes) {
			this.startTimestamp = startTimestamp;
			this.stopTimestamp = stopTimestamp;
			this.length = length;
			this.numNodes = numNodes;
		}

		public long getDurationMillis() {
			return ((stopTimestamp / 1000000) - (startTimestamp / 1000000));
		}

		public long getLength() {
			return this.length;
		}

		public int getNumNodes() {
			return this.numNodes;
		}

		public String getThroughput() {
			// Bytes across all nodes per millisecond, scaled to MB/s. For example, 1,048,576 bytes
			// on 2 nodes in 1000 ms gives 2.00 MB/s.
			double tuplesOutInBytesPerMillis = (length * numNodes) / (double) Math.max(1L, getDurationMillis());
			double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000;
			// Locale.US keeps '.' as the decimal separator whatever the default locale is.
			return String.format(Locale.US, "%.2f MB/s", tuplesOutInBytesPerSecond / (1024 * 1024));
		}

	}

}
