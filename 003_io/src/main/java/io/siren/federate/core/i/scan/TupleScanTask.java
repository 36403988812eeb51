/*
 * Scans one stored relation and records timings. The single worker finds the data entry for input
 * 0 in the data store and counts the packets of each source in its partition. It then opens a
 * subclass-provided TupleBatchesInput over that partition and passes every tuple to hashTuple. The
 * time to open the input, the time to scan it, the tuple count and the per-source packet counts go
 * into Report, which serializes them and renders them under "tuple_scan". The bitwise OR of all
 * hashes is logged at debug level.
 */
package io.siren.federate.core.i.scan;

import io.siren.federate.core.data.packet.DataPacket;
import io.siren.federate.core.data.relation.DataId;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.input.TupleBatch;
import io.siren.federate.core.data.tuple.input.TupleBatchesInput;
import io.siren.federate.core.store.DataStore;
import io.siren.federate.core.task.SimpleTask;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskWorker;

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

public abstract class TupleScanTask extends SimpleTask<TaskInitializationContext> {
  /**
   * The logger is assigned only in initialize.
   */
  protected Logger logger;
  
  public TupleScanTask(String jobId) {
    super(jobId);
  }

  @Override
  public void initialize(TaskInitializationContext taskContext) {
    super.initialize(taskContext);
    this.logger = LoggerFactory.getLogger(this.getClass());
  }

  private DataId getSourceRelation() {
    return getInputs()[0];
  }

  protected abstract TupleBatchesInput createInput();

  protected abstract long hashTuple(Tuple tuple);

  @Override
  protected TaskWorker createWorker() {
    return new TaskWorker<TaskReport>(getReport(), getWorkerExecutor()) {
      @Override protected void prepare() {
        // No preparation needed for this task
      }

      @Override protected void execute() {
        final Report report = (Report)TupleScanTask.this.getReport();
        final DataStore dataStore = getContext().getDataStore();
        // A missing data entry fails the task with a TaskException naming the relation.
        final DataStore.DataEntry dataEntry = dataStore
            .getEntry(getJobId(), getSourceRelation().getId())
            .orElseThrow(() -> new TaskException(getJobId(), getType(),
                String.format("Data entry [%s] does not exist.", getSourceRelation())));
        // When getPartition yields nothing, no scan happens and every report field keeps its
        // default.
        dataEntry.getPartition(Collections.emptyList())
            .ifPresent(partition -> {
              // Packet counts are added once per source, in the order that getSources returns
              // them.
              for (final String partitionId : partition.getSources()) {
                Collection<DataPacket> packets = partition.getPackets(partitionId);
                report.addPacketCount(packets.size());
              }
              // The start time is set before the try so the finally block has a value. If
              // createInput or open fails, the recorded scan time therefore also includes
              // initialization.
              long startTupleScan = System.nanoTime();
              try {
                final long startInit = System.nanoTime();
                TupleBatchesInput input = createInput();
                input.open(partition);
                // Nanoseconds are turned into milliseconds by integer division, so 2,500,000 ns
                // becomes 2 ms.
                report.setInitTook((System.nanoTime() - startInit) / 1000000);
                report.setTuplesScanned(input.getTupleCount());
                // The clock is reset so that the scan time excludes opening the input.
                startTupleScan = System.nanoTime();

                long acc = 0;

                final TupleBatchesInput.BatchIterator tupleCollectionIterator = input.batchIterator();
                while (tupleCollectionIterator.hasNextBatch()) {
                  TupleBatch.TupleIterator iterator = tupleCollectionIterator.nextBatch().tupleIterator();
                  while (iterator.hasNextTuple()) {
                    final Tuple tuple = iterator.nextTuple();
                    // OR-ing sets every bit that is set in any tuple's hash.
                    acc |= hashTuple(tuple);
                  }
                }
                TupleScanTask.this.logger.debug("acc={}", acc);
              } catch (IOException ex) {
                throw new TaskException(getJobId(), getType(), "Could not scan input tuples", ex);
              } finally {
                // Because this is in finally, the scan time is recorded even when reading fails
                // with an IOException.
                report.setTupleScanTook((System.nanoTime() - startTupleScan) / 1000000);
              }
            });
      }
    };
  }

  @Override
  protected Status createStatus(TaskReport taskReport) {
    // An anonymous Status that overrides nothing.
    return new Status(taskReport) {
    };
  }

  @Override
  protected TaskReport createReport() {
    return new Report();
  }

  public static class Report extends TaskReport {
    private int tuplesScanned;
    private long tupleScanTook;
    private long initTook;

    private final List<Integer> dataEntryPacketCounts = new ArrayList<>();

    void addPacketCount(int packetsCount) {
      dataEntryPacketCounts.add(packetsCount);
    }

    /**
     * The tuple count, start time, end time and partition index are fixed at -1, and the scanned
     * count is kept separately in tuplesScanned.
     */
    @Override
    public int getTupleCount() {
      return -1;
    }

    @Override
    public long getStartTime() {
      return -1;
    }

    @Override
    public long getEndTime() {
      return -1;
    }

    @Override
    public int getPartitionIndex() {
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
      // Fields are read in the order writeTo writes them: tuples scanned, scan time, init time,
      // then a length followed by that many packet counts.
      tuplesScanned = in.readVInt();
      tupleScanTook = in.readVLong();
      initTook = in.readVLong();
      final int len = in.readVInt();
      // The list is cleared first so a repeated readFrom does not append to counts read earlier.
      dataEntryPacketCounts.clear();
      for (int i = 0; i < len; i++) {
        dataEntryPacketCounts.add(in.readVInt());
      }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      out.writeVInt(tuplesScanned);
      out.writeVLong(tupleScanTook);
      out.writeVLong(initTook);
      out.writeVInt(dataEntryPacketCounts.size());
      for (int packetsCount : dataEntryPacketCounts) {
        out.writeVInt(packetsCount);
      }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
      super.toXContent(builder, params);
      builder.startObject("tuple_scan");
      builder.field("tuples_scanned", tuplesScanned);
      // Both stored times are already in milliseconds, which is the unit of this TimeValue
      // constructor.
      builder.humanReadableField("tuple_scan_took_in_millis", "tuple_scan_took", new TimeValue(tupleScanTook));
      builder.humanReadableField("init_took_in_millis", "init_took", new TimeValue(initTook));
      // Holds one element per source, each being that source's packet count.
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
