/*
 * Holds the report of a search-and-project task: input tuple figures that the task sets once, plus
 * one WorkerReport per segment worker. Output counts, hits and average timings are computed from
 * the worker reports on every call rather than stored. The report is written to and read from an
 * Elasticsearch stream, and is rendered as XContent as a summary object followed by an array of
 * workers.
 */
package io.siren.federate.core.search;

import io.siren.federate.core.task.BaseTaskReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class SearchTaskReport extends BaseTaskReport {

  private int tuplesInCount = 0;
  private long tuplesInSize = 0;
  /**
   * Wrapped with Collections.synchronizedList, so each add and each size call is synchronized on
   * the list.
   */
  private final List<WorkerReport> workerReports = Collections.synchronizedList(new ArrayList<>());

  /**
   * Creates the report object that one worker fills; the worker holds the returned reference while
   * this list keeps it for the totals.
   */
  WorkerReport addWorker() {
    final WorkerReport workerReport = new WorkerReport();
    workerReports.add(workerReport);
    return workerReport;
  }

  /**
   * Summed from the worker reports on each call; with no workers the result is 0.
   */
  public int getTotalHits() {
    return workerReports.stream().mapToInt(workerReport -> workerReport.totalHits).sum();
  }

  @Override
  public int getTuplesInCount() {
    return tuplesInCount;
  }

  @Override
  public long getTuplesInSize() {
    return tuplesInSize;
  }

  public void setTuplesInCount(final int tuplesInCount) {
    this.tuplesInCount = tuplesInCount;
  }

  public void setTuplesInSize(final long tuplesInSize) {
    this.tuplesInSize = tuplesInSize;
  }

  @Override
  public int getTuplesOutCount() {
    return workerReports.stream().mapToInt(workerReport -> workerReport.tuplesOutCount).sum();
  }

  @Override
  public long getTuplesOutSize() {
    return workerReports.stream().mapToLong(workerReport -> workerReport.tuplesOutSize).sum();
  }

  /**
   * Integer mean over the workers, with 0 when there are none. For example, took times of 10, 20
   * and 25 ms give 55 / 3 = 18.
   */
  public long getAvgTookMillis() {
    return workerReports.size() == 0
        ? 0
        : workerReports.stream().mapToLong(workerReport -> workerReport.getTookMillis()).sum() / workerReports.size();
  }

  public long getAvgSelectTookMillis() {
    return workerReports.size() == 0
        ? 0
        : workerReports.stream().mapToLong(workerReport -> workerReport.getSelectTookMillis()).sum() / workerReports.size();
  }

  public long getAvgProjectTookMillis() {
    return workerReports.size() == 0
        ? 0
        : workerReports.stream().mapToLong(workerReport -> workerReport.getProjectTookMillis()).sum() / workerReports.size();
  }

  public String getThroughput() {
    // Divides output bytes by the overall took time from the base report, then scales to seconds.
    // For example, 10,485,760 bytes in 2000 ms gives 5242.88 bytes per ms, 5,242,880 bytes per
    // second, and 5.00 MB/s.
    final double tuplesOutInBytesPerMillis = (double) getTuplesOutSize() / getTookMillis();
    final double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000;

    // A took time of 0 makes the division infinite or NaN, and that case falls back to a fixed
    // "0.00 MB/s". Locale.US keeps the decimal point a dot.
    if (Double.isFinite(tuplesOutInBytesPerSecond))
      return String.format(Locale.US,"%.2f MB/s", (tuplesOutInBytesPerSecond / (1024 * 1024)));
    else
      return "0.00 MB/s";
  }

  @Override
  public void readFrom(final StreamInput in) throws IOException {
    super.readFrom(in);

    // Fields are read in the same order that writeTo writes them, after the base fields, and the
    // two methods must stay in step.
    tuplesInCount = in.readInt();
    tuplesInSize = in.readLong();

    // Adds the decoded workers to the list already held instead of replacing its contents.
    workerReports.addAll(in.readStreamableList(WorkerReport::new));
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    super.writeTo(out);

    out.writeInt(tuplesInCount);
    out.writeLong(tuplesInSize);

    out.writeStreamableList(workerReports);
  }

  @Override
  public XContentBuilder
  toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
    super.toXContent(builder, params);

    // The summary repeats the computed totals and averages, so its figures match the getters at
    // the moment of rendering.
    builder.startObject("summary");

    builder.field("total_hits", getTotalHits());
    builder.field("tuples_in_count", tuplesInCount);
    // Each humanReadableField writes the raw value under its first name and, when human-readable
    // output is requested, a formatted value under its second name.
    builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(tuplesInSize));
    builder.field("tuples_out_count", getTuplesOutCount());
    builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(getTuplesOutSize()));
    builder.humanReadableField("avg_took_in_millis", "avg_took", new TimeValue(getAvgTookMillis()));
    builder.humanReadableField(
        "avg_select_took_in_millis","avg_select_took", new TimeValue(getAvgSelectTookMillis()));
    builder.humanReadableField(
        "avg_project_took_in_millis","avg_project_took", new TimeValue(getAvgProjectTookMillis()));

    builder.field("throughput", getThroughput());

    builder.endObject();

    // One entry per worker, in the order the workers were added.
    builder.startArray("workers");
    for (final WorkerReport workerReport : workerReports) {
      builder.startObject();
      builder.field("thread_id", workerReport.getThreadId());

      builder.startObject("timestamp");
      builder.humanReadableField(
          "took_in_millis","took", new TimeValue(workerReport.getTookMillis()));
      builder.field("start_in_millis",workerReport.getStartTime());
      builder.field("stop_in_millis",workerReport.getStopTime());
      builder.humanReadableField(
          "select_took_in_millis","select_took", new TimeValue(workerReport.getSelectTookMillis()));
      builder.field("select_start_in_millis",workerReport.getSelectStartTime());
      builder.field("select_stop_in_millis",workerReport.getSelectStopTime());
      builder.humanReadableField(
          "project_took_in_millis","project_took", new TimeValue(workerReport.getProjectTookMillis()));
      builder.field("project_start_in_millis",workerReport.getProjectStartTime());
      builder.field("project_stop_in_millis",workerReport.getProjectStopTime());
      builder.endObject();

      builder.field("total_hits", workerReport.getTotalHits());
      builder.field("tuples_out_count", workerReport.getTuplesOutCount());
      builder.humanReadableField(
          "tuples_out_size_bytes","tuples_out_size", new ByteSizeValue(workerReport.getTuplesOutSize()));

      builder.endObject();
    }
    builder.endArray();

    return builder;
  }

  /**
   * Per-worker timings and counts. Each pair of marks holds wall-clock milliseconds, and every
   * took value is the stop mark minus the start mark.
   */
  public static class WorkerReport implements Streamable {
    /**
     * All times default to 0 until their mark method is called, so an unmarked pair yields a took
     * of 0.
     */
    private long startTime;
    private long selectStartTime;
    private long projectStartTime;
    private long stopTime;
    private long selectStopTime;
    private long projectStopTime;
    private int totalHits;
    private int tuplesOutCount = 0;
    private long tuplesOutSize;
    private long threadId;

    public void markStart() {
      startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
      return startTime;
    }

    public void markSelectStart() {
      selectStartTime = System.currentTimeMillis();
    }

    public long getSelectStartTime() {
      return selectStartTime;
    }

    public void markProjectStart() {
      projectStartTime = System.currentTimeMillis();
    }

    public long getProjectStartTime() {
      return projectStartTime;
    }

    public void markStop() {
      stopTime = System.currentTimeMillis();
    }

    public long getStopTime() {
      return stopTime;
    }

    public void markSelectStop() {
      selectStopTime = System.currentTimeMillis();
    }

    public long getSelectStopTime() {
      return selectStopTime;
    }

    public void markProjectStop() {
      projectStopTime = System.currentTimeMillis();
    }

    public long getProjectStopTime() {
      return projectStopTime;
    }

    public void setTotalHits(final int totalHits) {
      this.totalHits = totalHits;
    }

    public int getTotalHits() {
      return totalHits;
    }

    public void setTuplesOutSize(final long tuplesOutSize) {
      this.tuplesOutSize = tuplesOutSize;
    }

    public long getTuplesOutSize() {
      return tuplesOutSize;
    }

    public void setTuplesOutCount(final int tuplesOutCount) {
      this.tuplesOutCount = tuplesOutCount;
    }

    public int getTuplesOutCount() {
      return tuplesOutCount;
    }

    /**
     * For example, a start of 1000 and a stop of 1350 give 350 ms.
     */
    public long getTookMillis() {
      return stopTime - startTime;
    }

    public long getSelectTookMillis() {
      return selectStopTime - selectStartTime;
    }

    public long getProjectTookMillis() {
      return projectStopTime - projectStartTime;
    }

    public void setThreadId(final long threadId) {
      this.threadId = threadId;
    }

    public long getThreadId() {
      return threadId;
    }

    @Override
    public void readFrom(final StreamInput in) throws IOException {
      // This order (start, stop, select, project, counts, thread) differs from the field
      // declaration order, but it must match writeTo exactly.
      startTime = in.readLong();
      stopTime = in.readLong();
      selectStartTime = in.readLong();
      selectStopTime = in.readLong();
      projectStartTime = in.readLong();
      projectStopTime = in.readLong();

      totalHits = in.readInt();
      tuplesOutCount = in.readInt();
      tuplesOutSize = in.readLong();

      threadId = in.readLong();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
      out.writeLong(startTime);
      out.writeLong(stopTime);
      out.writeLong(selectStartTime);
      out.writeLong(selectStopTime);
      out.writeLong(projectStartTime);
      out.writeLong(projectStopTime);

      out.writeInt(totalHits);
      out.writeInt(tuplesOutCount);
      out.writeLong(tuplesOutSize);

      out.writeLong(threadId);
    }
  }
}
