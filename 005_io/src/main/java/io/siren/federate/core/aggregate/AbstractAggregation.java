/*
 * Runs a scan over one stored data partition as a federate task and records counts and timings in
 * an AggregationReport. The task runner looks up the data entry for the job and the first data id,
 * counts packets per source, asks the subclass for a PacketGroup via createScanner, then walks
 * every packet cursor and passes each batch to scanTuple. The longs that scanTuple returns are
 * OR-ed into one value that is only logged. init must run before the runner does, since it sets
 * the logger used at the end of the scan.
 */
package io.siren.federate.core.aggregate;

import io.siren.federate.core.data.DataStore;
import io.siren.federate.core.data.DataStore.DataEntry;
import io.siren.federate.core.data.DataStore.DataPartition;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAggregation extends FederateTask<TaskContext> {

  /**
   * Stays null until init runs; doWork logs through it.
   */
  protected Logger logger;

  public AbstractAggregation(final String jobId) {
    super(jobId);
  }

  @Override
  public void init(TaskContext taskContext) {
    super.init(taskContext);
    this.logger = LoggerFactory.getLogger(getClass());
  }

  /**
   * Only the first of the task's data ids is read by this class.
   */
  private DataId currentDataEntry() {
    return getDataIds()[0];
  }

  /**
   * Called once per doWork with the partition found; an IOException it throws becomes a
   * TaskException and no scan time is recorded.
   */
  protected abstract PacketGroup createScanner(DataPartition dataPartition) throws IOException;

  /**
   * Called once per batch returned by a packet cursor; the results are OR-ed together and only
   * logged at debug level.
   */
  protected abstract long scanTuple(Tuple tupleCollectionInput);

  @Override
  protected TaskRunner createTask() {
    return new TaskRunner<TaskReport>(getTaskReport(), getExecutor()) {
      @Override
      protected void prepare() {
      }

      @Override
      protected void doWork() {
        final AggregationReport report = (AggregationReport) getTaskReport();

        DataStore store = getTaskContext().getDataStore();

        // A missing entry fails the task with a TaskException naming the data id, rather than
        // scanning nothing.
        DataEntry dataEntry = store.findEntry(getJobId(), currentDataEntry().asString())
            .orElseThrow(
                () -> new TaskException(getJobId(), getTaskType(), "Data entry [" + currentDataEntry() + "] does not exist."));

        // Looks up the partition with an empty key list; if there is none, nothing is scanned and
        // the report keeps its defaults.
        dataEntry.findPartition(Collections.emptyList()).ifPresent(dataPartition -> {
          // Adds one count per source, in the partition's source order, which later appears in the
          // data_entries array.
          for (String source : dataPartition.getSourceIds()) {
            Collection<Packet> packets = dataPartition.getPackets(source);
            report.addPacketsCount(packets.size());
          }

          // Stays zero until the scanner is built, so the finally block can tell whether scanning
          // started.
          long startTupleScan = 0;

          try {
            long startInit = System.nanoTime();

            PacketGroup input = createScanner(dataPartition);

            // Nanoseconds are truncated to milliseconds, e.g. 2,700,000 ns becomes 2 ms.
            report.setInitTook((System.nanoTime() - startInit) / 1000000L);
            // Records the group's size before iteration rather than counting batches as they are
            // scanned.
            report.setTuplesScanned(input.size());
            startTupleScan = System.nanoTime();

            long acc = 0L;
            for (Packet tupleCollectionInput : input) {
              Packet.PacketCursor iterator = tupleCollectionInput.cursor();

              while (iterator.hasNext()) {
                Tuple tuple = iterator.nextBatch();

                acc |= scanTuple(tuple);
              }
            }
            logger.debug("acc={}", acc);

          } catch (IOException e1) {
            throw new TaskException(getJobId(), getTaskType(), "Could not scan input tuples", e1);
          } finally {
            // Skips the scan time when createScanner failed, leaving it at zero.
            if (startTupleScan != 0) {
              report.setTupleScanTook((System.nanoTime() - startTupleScan) / 1000000L);
            }
          }
        });
      }
    };
  }

  @Override
  protected FederateTask.TaskListener createListener(TaskReport taskReport) {
    // Uses the base listener behaviour unchanged.
    return new FederateTask.TaskListener(taskReport) {
    };
  }

  @Override
  protected TaskReport createReport() {
    return new AggregationReport();
  }


  /**
   * Holds per-source packet counts, the scanned tuple count and the init and scan times in
   * milliseconds; it crosses the wire via writeTo and the StreamInput constructor.
   */
  public static class AggregationReport extends TaskReport {
    private final List<Integer> dataEntryPacketCounts = new ArrayList<>();
    private int tuplesScanned;
    private long tupleScanTookMillis, initTookMillis;

    public AggregationReport() {
    }

    /**
     * Reads fields in exactly the order writeTo writes them: tuple count, scan time, init time,
     * then a length-prefixed list of packet counts.
     */
    public AggregationReport(StreamInput in) throws IOException {
      super(in);
      this.tuplesScanned = in.readVInt();
      this.tupleScanTookMillis = in.readVLong();
      this.initTookMillis = in.readVLong();
      int len = in.readVInt();
      dataEntryPacketCounts.clear();
      for (int i = 0; i < len; i++) {
        dataEntryPacketCounts.add(in.readVInt());
      }
    }

    void addPacketsCount(int packetsCount) {
      this.dataEntryPacketCounts.add(packetsCount);
    }

    @Override
    public int getTuplesOutCount() {
      // Returns -1, as do the other tuple and size getters; this report fills only its scan
      // fields.
      return -1;
    }

    @Override
    public long getTuplesOutSize() {
      return -1;
    }

    @Override
    public long getDataSize() {
      return -1;
    }

    @Override
    public int getTuplesInCount() {
      return -1;
    }

    int getTuplesScanned() {
      return tuplesScanned;
    }

    void setInitTook(long initTook) {
      this.initTookMillis = initTook;
    }

    void setTupleScanTook(long tupleScanTook) {
      this.tupleScanTookMillis = tupleScanTook;
    }

    void setTuplesScanned(int numberTuplesScanned) {
      this.tuplesScanned = numberTuplesScanned;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      out.writeVInt(this.tuplesScanned);
      out.writeVLong(this.tupleScanTookMillis);
      out.writeVLong(this.initTookMillis);
      // Any change to this order must be mirrored in the StreamInput constructor, or reading the
      // report back will misalign.
      out.writeVInt(dataEntryPacketCounts.size());
      for (int packetsCount : dataEntryPacketCounts) {
        out.writeVInt(packetsCount);
      }
    }

    @Override
    public XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
      super.innerToXContent(builder, params);

      // Nests the fields under a tuple_scan object; humanReadableField always writes the
      // millisecond value and adds the formatted time when human-readable output is requested.
      builder.startObject("tuple_scan");

      builder.field("tuples_scanned", this.tuplesScanned);

      builder.humanReadableField("tuple_scan_took_in_millis", "tuple_scan_took", new TimeValue(this.tupleScanTookMillis));

      builder.humanReadableField("init_took_in_millis", "init_took", new TimeValue(this.initTookMillis));

      builder.startArray("data_entries");
      for (int packetsCount : dataEntryPacketCounts) {
        builder.value(packetsCount);
      }
      builder.endArray();

      builder.endObject();

      return builder;
    }
  }
}
