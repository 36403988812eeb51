/*
 * Holds statistics for one shard's search-and-project run, built to be sent between nodes and
 * rendered as JSON. Input tuple count and size are set once on the report. Each worker gets its
 * own WorkerReport from createWorkerReport and fills in timestamps, hits and output figures there.
 * Totals and averages are computed on demand by summing over the worker list, and innerToXContent
 * writes a summary object followed by a per-worker array. writeTo and readFrom must list fields in
 * the same order, both for the report and for every worker.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.search.BaseTaskReport;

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

public class ProjectReport extends BaseTaskReport {

  /**
   * Set from the input counter, where -1 means counting failed; that value is reported as it is.
   */
  private int tuplesInCount=0;
  private long tuplesInSize=0;


  /**
   * Wrapped in a synchronized list so that each single add is locked. readFrom appends to this
   * list rather than replacing it.
   */
  private final List<WorkerReport> workerReports;
  
  /**
   * Per-worker timings and output figures. Each mark method records wall-clock milliseconds and
   * each took value is stop minus start, so both marks of a pair must be set for its duration to
   * mean anything.
   */
  public static class WorkerReport implements Streamable {
    
    private long start;
    private long selectStart;
    private long projectStart;
    private long stop;
    private long selectStop;
    private long projectStop;
    private int totalHits;
    private int tuplesOutCount=0;
    private long tuplesOutSize;

    private long threadId ;
    

    public void markStart(){
      this.start = System.currentTimeMillis();
    }
    
    public long getStart(){
      return this.start;
    }
    
    public void markSelectStart(){
      this.selectStart = System.currentTimeMillis();
    }

    public long getSelectStart(){
      return this.selectStart;
    }
    
    public void markProjectStart(){
      this.projectStart = System.currentTimeMillis();
    }

    public long getProjectStart(){
      return this.projectStart;
    }

    public void markStop(){
      this.stop = System.currentTimeMillis();
    }

    public long getStop(){
      return this.stop;
    }
    
    public void markSelectStop(){
      this.selectStop = System.currentTimeMillis();
    }

    public long getSelectStop(){
      return this.selectStop;
    }

    public void markProjectStop(){
      this.projectStop = System.currentTimeMillis();
    }

    public long getProjectStop(){
      return this.projectStop;
    }
    

    public void setTotalHits(int totalHits){
      this.totalHits = totalHits;
    }
    
    public int getTotalHits(){
      return this.totalHits;
    }
    
    public void setTuplesOutSize(long tuplesOutSize){
      this.tuplesOutSize = tuplesOutSize;
    }
    
    public long getTuplesOutSize(){
      return this.tuplesOutSize;
    }
    
    public void setTuplesOutCount(int tuplesOutCount){
      this.tuplesOutCount = tuplesOutCount;
    }
    
    public int getTuplesOutCount(){
      return this.tuplesOutCount;
    }
    
    /**
     * Example: a start of 1000 and a stop of 1250 give 250 ms.
     */
    public long getTookMillis(){
      return this.stop - this.start;
    }

    public long getSelectTookMillis(){
      return this.selectStop - this.selectStart;
    }

    public long getProjectTookMillis(){
      return this.projectStop - this.projectStart;
    }

    public void setThreadId(long threadId){
      this.threadId = threadId;
    }

    public long getThreadId(){
      return this.threadId;
    }

    /**
     * Read order is start, stop, selectStart, selectStop, projectStart and projectStop, then hits,
     * out count, out size and thread id. This differs from the field order but must match writeTo
     * exactly.
     */
    @Override
    public void readFrom(StreamInput in) throws IOException {
      this.start = in.readLong();
      this.stop = in.readLong();
      this.selectStart = in.readLong();
      this.selectStop = in.readLong();
      this.projectStart = in.readLong();
      this.projectStop = in.readLong();
      this.totalHits = in.readInt();
      this.tuplesOutCount = in.readInt(); 
      this.tuplesOutSize = in.readLong();
      this.threadId = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      out.writeLong(this.start);
      out.writeLong(this.stop);
      out.writeLong(this.selectStart);
      out.writeLong(this.selectStop);
      out.writeLong(this.projectStart);
      out.writeLong(this.projectStop);
      out.writeInt(this.totalHits);
      out.writeInt(this.tuplesOutCount);
      out.writeLong(this.tuplesOutSize);
      out.writeLong(this.threadId);
    }

  };
  
  public ProjectReport() {
    this.workerReports = Collections.synchronizedList(new ArrayList<>());
  }

  /**
   * Package-private and called once per worker before that worker runs, so each worker is paired
   * with exactly one entry in the list.
   */
  WorkerReport createWorkerReport(){
    WorkerReport workerReport = new WorkerReport();
    this.workerReports.add(workerReport);
    return workerReport;
  }

  /**
   * Sums the hits of all workers; an empty list gives 0.
   */
  public int getTotalHits() {
    return this.workerReports.stream().mapToInt(workerReport -> workerReport.totalHits).sum();
  }

  @Override
  public int getTuplesInCount() {
    return this.tuplesInCount;
  }

  @Override
  public long getTuplesInSize() {
    return this.tuplesInSize;
  }

  public void setTuplesInCount(int tuplesInCount){
    this.tuplesInCount = tuplesInCount;
  }

  public void setTuplesInSize(long tuplesInSize){
    this.tuplesInSize = tuplesInSize;
  }

  @Override
  public int getTuplesOutCount() {
    // Output counts come only from the workers, each of which records its collector's figures when
    // it finishes.
    return this.workerReports.stream().mapToInt(workerReport -> workerReport.tuplesOutCount).sum();
  }

  @Override
  public long getTuplesOutSize() {
    return this.workerReports.stream().mapToLong(workerReport -> workerReport.tuplesOutSize).sum();
  }

  /**
   * Integer division truncates: workers taking 10 ms and 15 ms average 12 ms. With no workers the
   * result is 0 rather than a division by zero.
   */
  public long getAvgTookMillis(){
    return this.workerReports.size() == 0 ? 0: this.workerReports.stream().mapToLong(workerReport -> workerReport.getTookMillis()).sum() / this.workerReports.size();
  }

  public long getAvgSelectTookMillis(){
    return this.workerReports.size() == 0 ? 0: this.workerReports.stream().mapToLong(workerReport -> workerReport.getSelectTookMillis()).sum() / this.workerReports.size();
  }

  public long getAvgProjectTookMillis(){
    return this.workerReports.size() == 0 ? 0: this.workerReports.stream().mapToLong(workerReport -> workerReport.getProjectTookMillis()).sum() / this.workerReports.size();
  }

  /**
   * Uses the whole task's took time from the base report, not the worker averages. Example:
   * 2,097,152 bytes out in 1000 ms is 2097.152 bytes per ms, or 2,097,152 bytes per second,
   * printed as "2.00 MB/s". A took time of 0 makes the quotient infinite or NaN, which falls back
   * to "0.00 MB/s".
   */
  public String getThroughput(){
    double tuplesOutInBytesPerMillis = (double)this.getTuplesOutSize() / this.getTookMillis();
    double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000;

    return Double.isFinite(tuplesOutInBytesPerSecond) ? String.format(Locale.US, "%.2f MB/s", tuplesOutInBytesPerSecond / (1024*1024)) : "0.00 MB/s";
  }
  
  /**
   * Base fields come first, then the input figures, then the worker list, in the same order as
   * writeTo.
   */
  @Override
  public void readFrom(StreamInput in) throws IOException {
    super.readFrom(in);
    this.tuplesInCount = in.readInt();
    this.tuplesInSize = in.readLong();
    this.workerReports.addAll(in.readStreamableList(WorkerReport::new));
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeInt(this.tuplesInCount);
    out.writeLong(this.tuplesInSize);
    out.writeStreamableList(this.workerReports);
  }

  @Override
  public XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {

    super.innerToXContent(builder, params);

    builder.startObject("summary");
    builder.field("total_hits", this.getTotalHits());
    builder.field("tuples_in_count", this.tuplesInCount);
    builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(this.tuplesInSize));
    builder.field("tuples_out_count", this.getTuplesOutCount());
    builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(this.getTuplesOutSize()));
    
    builder.humanReadableField("avg_took_in_millis", "avg_took", new TimeValue(this.getAvgTookMillis()));
    builder.humanReadableField("avg_select_took_in_millis", "avg_select_took", new TimeValue(this.getAvgSelectTookMillis()));
    builder.humanReadableField("avg_project_took_in_millis", "avg_project_took", new TimeValue(this.getAvgProjectTookMillis()));
    builder.field("throughput", this.getThroughput());
    
    builder.endObject();

    // Writes one object per worker in list order, with that worker's durations and raw start and
    // stop times grouped under timestamp.
    builder.startArray("workers");
    for(WorkerReport workerReport :  this.workerReports){
      builder.startObject();
      builder.field("thread_id", workerReport.getThreadId());
      builder.startObject("timestamp");
      builder.humanReadableField("took_in_millis", "took", new TimeValue(workerReport.getTookMillis()));
      builder.field("start_in_millis", workerReport.getStart());
      builder.field("stop_in_millis", workerReport.getStop());
      builder.humanReadableField("select_took_in_millis", "select_took", new TimeValue(workerReport.getSelectTookMillis()));
      builder.field("select_start_in_millis", workerReport.getSelectStart());
      builder.field("select_stop_in_millis", workerReport.getSelectStop());
      builder.humanReadableField("project_took_in_millis", "project_took", new TimeValue(workerReport.getProjectTookMillis()));
      builder.field("project_start_in_millis", workerReport.getProjectStart());
      builder.field("project_stop_in_millis", workerReport.getProjectStop());
      builder.endObject();
      builder.field("total_hits", workerReport.getTotalHits());
      builder.field("tuples_out_count", workerReport.getTuplesOutCount());
      builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(workerReport.getTuplesOutSize()));
      builder.endObject();
    }
    builder.endArray();
    
    return builder;
  }
}
