/*
 * Runs a job that reads one staged data entry and hands every tuple in it to a subclass's
 * scanTuple, recording timings and packet counts in a ScanReport. The entry is found by job id and
 * input data id 0. Only its root partition, the one with an empty path, is scanned, and nothing
 * happens when that partition is absent. Subclasses supply the Partition implementation through
 * createInputTuples, which is initialised from the staged partition before iteration. The listener
 * does nothing on start or end and only exposes the report.
 */
package io.siren.federate.core.scan;

import io.siren.federate.core.data.buffer.BufferView;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.partition.Partition;
import io.siren.federate.core.data.tuple.partition.TupleBatch;
import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.staging.DataStore;

public abstract class ScanTask extends Job<TaskContext> {

  protected Logger logger2;

  public ScanTask(String jobId) {
    super(jobId);
  }

  @Override
  public void setup(TaskContext taskContext) {
    super.setup(taskContext);
    logger2 = Loggers.getLogger(getClass(), taskContext.settings);
  }

  private DataId getDataEntryId() {
    return getInputDataIds()[0];
  }

  /**
   * Called once per execution, and the result is initialised with the root partition before any
   * tuple is read.
   */
  protected abstract Partition createInputTuples();

  /**
   * The returned values are combined with bitwise OR and only written to the debug log.
   */
  protected abstract long scanTuple(Tuple tuple);

  @Override
  protected Task createTask() {
    return new Task<TaskReport>(getReport()) {
      @Override
      protected void doExecute() {
        // The cast expects the report made by createTaskReport, which is a ScanReport.
        ScanReport report = (ScanReport) getReport();
        DataStore staging = getDataStagingService().getDataStore();
        // A missing entry stops the task with a TaskException naming the data id.
        DataStore.DataEntry dataEntry =
            staging
                .findEntry(getJobId(), getDataEntryId().getName())
                .orElseThrow(
                    () ->
                        new TaskException(
                            getJobId(),
                            getJobName(),
                            "Data entry [" + getDataEntryId() + "] does not exist."));

        dataEntry
            .findPartition(Collections.emptyList())
            .ifPresent(
                dataPartition -> {
                  Collection<String> sources = dataPartition.getSources();
                  for (String source : sources) {
                    Collection<BufferView> packets = dataPartition.getPackets(source);
                    // Adds one packet count per source, in the order getSources returns them.
                    report.addPacketCount(packets.size());
                  }

                  // Declared outside the try so the finally block can read it. If init or
                  // createInputTuples throws first, it holds the time the partition was found.
                  long startTupleScan = System.nanoTime();
                  try {
                    long startInit = System.nanoTime();
                    Partition input = createInputTuples();
                    input.init(dataPartition);
                    // Nanoseconds become whole milliseconds by integer division, so 2,500,000 ns
                    // is recorded as 2 ms.
                    report.setInitTook((System.nanoTime() - startInit) / 1000000);

                    // The tuple count is recorded before iteration, so it reflects the whole
                    // partition even if scanning is cut short.
                    report.setTuplesScanned(input.getTupleCount());
                    startTupleScan = System.nanoTime();
                    long acc = 0;
                    Partition.PartitionBatchIterator tupleCollectionIterator =
                        input.batchIterator();
                    while (tupleCollectionIterator.hasNext()) {
                      TupleBatch tuples = tupleCollectionIterator.next();
                      TupleBatch.TupleBatchIterator iterator = tuples.tupleIterator();
                      while (iterator.hasNext()) {
                        Tuple tuple = iterator.next();
                        // For example, results of 1, 2 and 4 give acc = 7.
                        acc |= scanTuple(tuple);
                      }
                    }
                    logger2.debug("acc={}", acc);
                  } catch (IOException e) {
                    logger2.error(e);
                    throw new TaskException(
                        getJobId(), getJobName(), "Could not scan input tuples", e);
                  } finally {
                    report.setTupleScanTook((System.nanoTime() - startTupleScan) / 1000000);
                  }
                });
      }
    };
  }

  @Override
  protected Job<TaskContext>.Listener createListener(TaskReport taskReport) {
    return new Listener() {
      @Override
      public void started() {
        // Nothing to do
      }

      @Override
      public void ended() {
        // Nothing to do
      }

      @Override
      public TaskReport getTaskReport() {
        return taskReport;
      }
    };
  }

  @Override
  protected TaskReport createTaskReport() {
    return new ScanReport();
  }

  /**
   * Holds scan-specific figures. The generic tuple in/out figures return -1 instead of counts.
   */
  public static class ScanReport extends TaskReport {
    private int tuplesScanned;
    private long tupleScanTook;
    private long initTook;
    private final List<Integer> packetCounts = new ArrayList<>();

    void addPacketCount(int packetsCount) {
      packetCounts.add(packetsCount);
    }

    @Override
    public long getTuplesOut() {
      return -1;
    }

    @Override
    public long getTuplesOutSize() {
      return -1;
    }

    @Override
    public long getTuplesInSize() {
      return -1;
    }

    @Override
    public long getTuplesIn() {
      return -1;
    }

    int getTuplesScanned() {
      return tuplesScanned;
    }

    void setInitTook(long initTook) {
      this.initTook = initTook;
    }

    void setTupleScanTook(long tupleScanTook) {
      this.tupleScanTook = tupleScanTook;
    }

    void setTuplesScanned(int numberTuplesScanned) {
      this.tuplesScanned = numberTuplesScanned;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
      super.readFrom(in);

      tuplesScanned = in.readVInt();
      tupleScanTook = in.readVLong();
      initTook = in.readVLong();

      int len = in.readVInt();
      packetCounts.clear();
      for (int i = 0; i < len; i++) {
        packetCounts.add(in.readVInt());
      }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);

      out.writeVInt(tuplesScanned);
      out.writeVLong(tupleScanTook);
      out.writeVLong(initTook);

      out.writeVInt(packetCounts.size());
      for (int count : packetCounts) {
        out.writeVInt(count);
      }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
        throws IOException {
      super.toXContent(builder, params);
      builder.startObject("tuple_scan");

      builder.field("tuples_scanned", tuplesScanned);
      builder.timeValueField(
          "tuple_scan_took_in_millis", "tuple_scan_took", tupleScanTook);
      builder.timeValueField("init_took_in_millis", "init_took", initTook);

      builder.startArray("data_entries");
      for (int packetsCount : packetCounts) {
        builder.value(packetsCount);
      }
      builder.endArray();

      builder.endObject();

      return builder;
    }
  }
}
