/*
 * Joins two staged tuple inputs into one output as a time-limited job and reports on the work.
 * During setup the parent setup runs first. A collector manager is then built whose output schema
 * comes from projecting the left and right input schemas through the projection mapping. Finally
 * the tuple counts and byte sizes of both inputs are recorded in a JoinReport. The projection
 * mapping must be set before setup, because building the collector creates a Projection from it.
 * Input data id 0 is the left side, id 1 is the right side, and output id 0 receives the joined
 * tuples. JoinReport carries input and output counters plus per-partition metrics, both over the
 * stream wire format and as XContent.
 */
package io.siren.federate.core.join;

import io.siren.federate.core.data.tuple.collector.CollectorManager;
import io.siren.federate.core.data.tuple.collector.TupleCollectorFactory;
import io.siren.federate.core.data.tuple.partition.PartitionSet;
import io.siren.federate.core.data.tuple.ReusableTuple;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.OutputSchema;
import io.siren.federate.core.data.tuple.TupleSetFactory;
import io.siren.federate.core.schema.convert.VectorMetadata;
import io.siren.federate.core.task.TimeoutReport;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TimeLimitedJob;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import io.siren.federate.core.plan.logical.join.JoinCondition;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.data.buffer.BufferView;
import io.siren.federate.core.staging.DataStore;

public abstract class JoinTask extends TimeLimitedJob<TaskContext> {


  /**
   * Each entry is a column index into the left tuple followed by the right tuple. Output column i
   * takes the value at mapping[i]. For example, with a left width of 2, the mapping {0, 3} picks
   * left column 0 and right column 1.
   */
  private int[] projectionMapping;
  private JoinCondition condition;
  /**
   * Null until setup assigns it, and released in close.
   */
  private CollectorManager tupleCollector;
  /**
   * Assigned in setup with the task's settings, so it is null before setup runs.
   */
  protected Logger logger3;

  public JoinTask(String jobId) {
    super(jobId);
  }

  @Override
  public void setup(TaskContext taskContext) {
    super.setup(taskContext);
    logger3 = Loggers.getLogger(getClass(), taskContext.settings);
    // The collector is built before the input sizes are reported, so a TaskException here skips
    // the size reporting entirely.
    tupleCollector = createTupleCollector(taskContext);
    reportInputSizes();
  }

  @Override
  public void close() {
    // The null check covers close being called without setup, or after setup failed before the
    // collector was assigned. The finally block makes the parent close run even if the collector's
    // close throws.
    try {
      if (tupleCollector != null) {
        tupleCollector.close();
      }
    } finally {
      super.close();
    }
  }

  /**
   * Any failure is rethrown as a TaskException carrying the job id and name. This includes an
   * IOException while reading either input, or a null projection mapping.
   */
  private CollectorManager createTupleCollector(TaskContext taskContext) {
    try {
      PartitionSet leftInput = getLeftTuples();
      PartitionSet rightInput = getRightTuples();
      // The current node's name becomes the source id of the data this collector produces.
      String sourceId = taskContext.clusterService.nodeName();
      // The output schema has one column per mapping entry, each copied from the left or right
      // input schema.
      OutputSchema tupleSchema =
          createProjection().projectSchema(leftInput.getSchema(), rightInput.getSchema());
      TupleCollectorFactory tupleCollectorFactory =
          new TupleCollectorFactory(taskContext, getListener());
      return tupleCollectorFactory.create(
          getCollectorSettings(),
          tupleSchema,
          getJobId(),
          getOutputDataId(),
          sourceId,
          getBuffer());
    } catch (Exception e) {
      throw new TaskException(getJobId(), getJobName(), e);
    }
  }

  /**
   * Each side is handled on its own. An IOException on one side is logged and leaves that side's
   * count and size at zero, while the other side is still reported.
   */
  private void reportInputSizes() {
    // The cast holds because createTimeoutReport always returns a JoinReport.
    JoinReport report = (JoinReport) getTimeoutReport();

    {
      try {
        PartitionSet leftTuples = getLeftTuples();
        OutputSchema leftSchema = leftTuples.getSchema();
        int leftTupleCount =
            leftTuples.getPartitions().stream()
                .mapToInt(tuplesPartition -> tuplesPartition.getTupleCount())
                .sum();
        report.setCountLeftTuples(leftTupleCount);
        // The count is widened to long before multiplying, so large inputs do not overflow int.
        // For example, 100,000,000 tuples of 32 bytes gives 3,200,000,000, which is above the int
        // maximum.
        report.setSizeLeftTuples((long) leftTupleCount * leftSchema.getTupleSize());
      } catch (IOException e) {
        logger3.error("Unable to get left tuples for data input=" + getLeftDataId(), e);
      }
    }
    {
      try {
        PartitionSet rightTuples = getRightTuples();
        OutputSchema rightSchema = rightTuples.getSchema();
        int rightTupleCount =
            rightTuples.getPartitions().stream()
                .mapToInt(tuplesPartition -> tuplesPartition.getTupleCount())
                .sum();
        report.setCountRightTuples(rightTupleCount);
        report.setSizeRightTuples((long) rightTupleCount * rightSchema.getTupleSize());
      } catch (IOException e) {
        logger3.error("Unable to get right tuples for data input=" + getRightDataId(), e);
      }
    }
  }

  /**
   * Throws an IOException when the staging store has no entry for this job and data name. Each
   * path of the entry that has a partition yields one PartitionMetrics per source, holding that
   * source's packet count and the summed sizes of its buffers. Paths with no partition are
   * skipped.
   */
  private List<PartitionMetrics> collectPartitionMetrics(String jobId, DataId dataId)
      throws IOException {
    DataStore staging = getDataStagingService().getDataStore();
    DataStore.DataEntry dataEntry =
        staging
            .findEntry(jobId, dataId.getName())
            .orElseThrow(
                () -> new IOException("Data entry [" + jobId + "][" + dataId + "] does not exist."));

    List<PartitionMetrics> dataEntryMetrics = new ArrayList<>();

    dataEntry
        .getPaths()
        .forEach(
            path ->
                dataEntry
                    .findPartition(path)
                    .ifPresent(
                        dataPartition -> {
                          Collection<String> sources = dataPartition.getSources();
                          for (String source : sources) {
                            Collection<BufferView> packets = dataPartition.getPackets(source);
                            long totalSize =
                                packets.stream().mapToLong(buffer -> buffer.getSize()).sum();
                            dataEntryMetrics.add(
                                new PartitionMetrics(
                                    path.toString(), source, packets.size(), totalSize));
                          }
                        }));

    return dataEntryMetrics;
  }

  /**
   * Each call builds a new Projection with its own reusable output tuple.
   */
  public Projection createProjection() {
    return new Projection(projectionMapping);
  }

  public void setProjectionMapping(int[] projectionMapping) {
    this.projectionMapping = projectionMapping;
  }

  protected CollectorManager getTupleCollector() {
    return tupleCollector;
  }

  public JoinCondition getCondition() {
    return condition;
  }

  public void setCondition(JoinCondition condition) {
    this.condition = condition;
  }

  protected DataId getLeftDataId() {
    return getInputDataIds()[0];
  }

  /**
   * Each call builds a fresh PartitionSet from the staging store, so setup reads each input twice:
   * once for the schema and once for the sizes.
   */
  protected PartitionSet getLeftTuples() throws IOException {
    TupleSetFactory tuplesFactory = new TupleSetFactory(getDataStagingService().getDataStore());
    return tuplesFactory.create(getJobId(), getLeftDataId());
  }

  protected DataId getRightDataId() {
    return getInputDataIds()[1];
  }

  protected PartitionSet getRightTuples() throws IOException {
    TupleSetFactory tuplesFactory = new TupleSetFactory(getDataStagingService().getDataStore());
    return tuplesFactory.create(getJobId(), getRightDataId());
  }

  protected DataId getOutputDataId() {
    return getOutputDataIds()[0];
  }

  @Override
  protected TimeoutReport createTimeoutReport() {
    return new JoinReport();
  }

  /**
   * The task report is also a new JoinReport, built the same way as the timeout report.
   */
  @Override
  protected TaskReport createTaskReport() {
    return createTimeoutReport();
  }

  /** Utility class to help joining two tuple sets. */
  protected static class Projection {
    private final int[] mapping;
    private final ReusableTuple reusableTuple;

    Projection(int[] projectionMapping) {
      // The array reference is kept as is, so later changes to the caller's array change this
      // projection.
      mapping = projectionMapping;
      reusableTuple = new ReusableTuple(projectionMapping.length);
    }

    /**
     * Indices below the left width read from the left tuple, and the rest read from the right
     * tuple shifted by that width. For example, with a left width of 3 and mapping {1, 4}, the
     * output is (left[1], right[1]). The same ReusableTuple instance is returned and overwritten
     * on every call, so its values must be used before the next call.
     */
    public Tuple project(Tuple leftTuple, Tuple rightTuple) {
      int leftTupleSize = leftTuple.size();
      for (int i = 0; i < mapping.length; i++) {
        int index = mapping[i];
        long value =
            index < leftTupleSize ? leftTuple.get(index) : rightTuple.get(index - leftTupleSize);
        reusableTuple.set(i, value);
      }
      return reusableTuple;
    }

    /**
     * Reads only from the left tuple, so every mapping index must be below its width. The shared
     * reusable tuple is returned, as in the two-input form.
     */
    public Tuple project(Tuple leftTuple) {
      for (int i = 0; i < mapping.length; i++) {
        int index = mapping[i];
        long value = leftTuple.get(index);
        reusableTuple.set(i, value);
      }
      return reusableTuple;
    }

    /**
     * Applies the same index split as project, but to column metadata. It returns a new schema on
     * each call.
     */
    public OutputSchema projectSchema(
        OutputSchema leftTupleSchema, OutputSchema rightTupleSchema) {
      OutputSchema newTupleSchema = new OutputSchema(mapping.length);
      int leftTupleSize = leftTupleSchema.size();
      for (int i = 0; i < mapping.length; i++) {
        int index = mapping[i];
        VectorMetadata value =
            index < leftTupleSize
                ? leftTupleSchema.get(index)
                : rightTupleSchema.get(index - leftTupleSize);
        newTupleSchema.set(i, value);
      }
      return newTupleSchema;
    }
  }

  /**
   * Packet count and total buffer bytes for one source within one partition path.
   */
  public static class PartitionMetrics {
    final String partition;

    final String source;
    final int packetsCount;
    final long sizeInBytes;

    public PartitionMetrics(
        String partition, String source, int packetsCount, long sizeInBytes) {
      this.partition = partition;
      this.source = source;
      this.packetsCount = packetsCount;
      this.sizeInBytes = sizeInBytes;
    }

    @Override
    public String toString() {
      // Produces text such as "src: nb=3 size=4096"; the partition path is not part of the text.
      return String.format(
          "%s: nb=%s size=%s",
          source, packetsCount,
          sizeInBytes);
    }
  }

  /**
   * The input counts and sizes are set once during setup. The output counters are atomic, so
   * concurrent writers can add to them.
   */
  public static class JoinReport extends TimeoutReport {

    private long joinTook;
    private int countLeftTuples = 0;
    private long sizeLeftTuples = 0L;
    private int countRightTuples = 0;
    private long sizeRightTuples = 0L;

    private AtomicInteger tuplesOutCount = new AtomicInteger(0); // thread safe
    private AtomicLong tuplesOutSize = new AtomicLong(0L); // thread safe
    private final List<PartitionMetrics> leftMetrics = new ArrayList<>();
    private final List<PartitionMetrics> rightMetrics = new ArrayList<>();

    public void setJoinTook(long took) {
      joinTook = took;
    }

    void addLeftMetrics(List<PartitionMetrics> metrics) {
      leftMetrics.addAll(metrics);
    }

    public List<PartitionMetrics> getLeftMetrics() {
      return leftMetrics;
    }

    void addRightMetrics(List<PartitionMetrics> metrics) {
      rightMetrics.addAll(metrics);
    }

    public List<PartitionMetrics> getRightMetrics() {
      return rightMetrics;
    }

    public int getCountLeftTuples() {
      return countLeftTuples;
    }

    void setCountLeftTuples(int counterTuplesInLeft) {
      this.countLeftTuples = counterTuplesInLeft;
    }

    public long getSizeLeftTuples() {
      return sizeLeftTuples;
    }

    void setSizeLeftTuples(long sizeTuplesInLeft) {
      this.sizeLeftTuples = sizeTuplesInLeft;
    }

    public int getCountRightTuples() {
      return countRightTuples;
    }

    void setCountRightTuples(int counterTuplesInRight) {
      this.countRightTuples = counterTuplesInRight;
    }

    public long getSizeRightTuples() {
      return sizeRightTuples;
    }

    void setSizeRightTuples(long sizeTuplesInRight) {
      this.sizeRightTuples = sizeTuplesInRight;
    }

    @Override
    public long getTuplesOutSize() {
      return tuplesOutSize.get();
    }

    void addTuplesOutSize(long sizeTuplesOut) {
      this.tuplesOutSize.addAndGet(sizeTuplesOut);
    }

    void addTuplesOut(int counterTuplesOut) {
      this.tuplesOutCount.addAndGet(counterTuplesOut);
    }

    @Override
    public long getTuplesIn() {
      return countLeftTuples + countRightTuples;
    }

    @Override
    public long getTuplesInSize() {
      return sizeLeftTuples + sizeRightTuples;
    }

    @Override
    public long getTuplesOut() {
      return tuplesOutCount.get();
    }

    /**
     * Input bytes per millisecond are scaled to per second, then divided by 1024 × 1024. For
     * example, 10,485,760 bytes over 2000 ms gives 5,242.88 bytes/ms, which is 5,242,880 bytes/s,
     * shown as "5.00 MB/s". Locale.US keeps the decimal point as a dot.
     */
    public String getThroughput() {
      double tuplesInInBytesPerMillis =
          (sizeLeftTuples + sizeRightTuples) / (double) getDurationMillis();
      double tuplesInInBytesPerSecond = tuplesInInBytesPerMillis * 1000;
      return String.format(Locale.US, "%.2f MB/s", tuplesInInBytesPerSecond / (1024 * 1024));
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
      super.readFrom(in);

      joinTook = in.readLong();
      countLeftTuples = in.readInt();
      sizeLeftTuples = in.readLong();
      countRightTuples = in.readInt();
      sizeRightTuples = in.readLong();

      // Fresh atomic counters replace the old ones, holding the values that were read.
      tuplesOutCount = new AtomicInteger(in.readInt());
      tuplesOutSize = new AtomicLong(in.readLong());

      int nDataEntryMetrics = in.readInt();
      leftMetrics.clear();
      for (int i = 0; i < nDataEntryMetrics; i++) {
        PartitionMetrics metrics =
            new PartitionMetrics(
                in.readString(), in.readString(), in.readInt(), in.readLong());
        leftMetrics.add(metrics);
      }

      nDataEntryMetrics = in.readInt();
      rightMetrics.clear();
      for (int i = 0; i < nDataEntryMetrics; i++) {
        PartitionMetrics metrics =
            new PartitionMetrics(
                in.readString(), in.readString(), in.readInt(), in.readLong());
        rightMetrics.add(metrics);
      }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);

      out.writeLong(joinTook);
      out.writeInt(countLeftTuples);
      out.writeLong(sizeLeftTuples);
      out.writeInt(countRightTuples);
      out.writeLong(sizeRightTuples);

      out.writeInt(tuplesOutCount.get());
      out.writeLong(tuplesOutSize.get());

      out.writeInt(leftMetrics.size());
      for (PartitionMetrics metrics : leftMetrics) {
        out.writeString(metrics.partition);
        out.writeString(metrics.source);
        out.writeInt(metrics.packetsCount);
        out.writeLong(metrics.sizeInBytes);
      }

      out.writeInt(rightMetrics.size());
      for (PartitionMetrics metrics : rightMetrics) {
        out.writeString(metrics.partition);
        out.writeString(metrics.source);
        out.writeInt(metrics.packetsCount);
        out.writeLong(metrics.sizeInBytes);
      }
    }

    /**
     * tuples_in is a two-element array, left then right. data_entries is an array of two arrays,
     * left then right. Each inner array holds one object per partition path, which wraps an array
     * of single-key objects keyed by source.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
        throws IOException {
      super.toXContent(builder, params);

      // Writes the raw millisecond field, plus a readable form when the builder is in
      // human-readable mode.
      builder.timeValueField("join_took_in_millis", "join_took", joinTook);
      builder.startArray("tuples_in");
      {
        builder.startObject();
        builder.field("count", countLeftTuples);
        builder.byteSizeField("size_in_bytes", "size", sizeLeftTuples);
        builder.endObject();

        builder.startObject();
        builder.field("count", countRightTuples);
        builder.byteSizeField("size_in_bytes", "size", sizeRightTuples);
        builder.endObject();
      }
      builder.endArray();

      builder.startArray("data_entries");
      {
        builder.startArray();
        // groupingBy collects into a HashMap by default, so the order of partitions in the output
        // is not fixed.
        Map<String, List<PartitionMetrics>> leftMetricsPerPartition =
            getLeftMetrics().stream().collect(Collectors.groupingBy(metrics -> metrics.partition));
        for (Map.Entry<String, List<PartitionMetrics>> entry :
            leftMetricsPerPartition.entrySet()) {
          String partition = entry.getKey();
          List<PartitionMetrics> metricsList = entry.getValue();
          builder.startObject();
          builder.startArray(partition);

          for (PartitionMetrics metrics : metricsList) {
            builder.startObject();
            builder.startObject(metrics.source);
            builder.field("packets_count", metrics.packetsCount);
            builder.byteSizeField(
                "total_size_in_bytes", "total_size", metrics.sizeInBytes);
            builder.endObject();
            builder.endObject();
          }
          builder.endArray();
          builder.endObject();
        }
        builder.endArray();
        builder.startArray();
        Map<String, List<PartitionMetrics>> rightMetricsPerPartition =
            getRightMetrics().stream().collect(Collectors.groupingBy(metrics -> metrics.partition));
        for (Map.Entry<String, List<PartitionMetrics>> entry :
            rightMetricsPerPartition.entrySet()) {
          String partition = entry.getKey();
          List<PartitionMetrics> metricsList = entry.getValue();
          builder.startObject();
          builder.startArray(partition);

          for (PartitionMetrics metrics : metricsList) {
            builder.startObject();
            builder.startObject(metrics.source);
            builder.field("packets_count", metrics.packetsCount);
            builder.byteSizeField(
                "total_size_in_bytes", "total_size", metrics.sizeInBytes);
            builder.endObject();
            builder.endObject();
          }
          builder.endArray();
          builder.endObject();
        }
        builder.endArray();
      }
      builder.endArray();

      builder.field("tuples_out_count", tuplesOutCount.get());
      builder.byteSizeField("tuples_out_size_in_bytes", "tuples_out_size", tuplesOutSize.get());
      builder.field("throughput", getThroughput());

      return builder;
    }
  }
}
