/*
 * Times a scan over a staged data entry, with subclasses choosing how packets are opened into a
 * Partition and how each value is read. The runner looks up the entry named by the task's first
 * data input, records one packet count per source, and times openPackets. It then times a pass
 * over vector 0 of every batch, OR-ing each scanTuple result into an accumulator that is logged at
 * debug level. TupleScanReport carries the tuple count, both timings in milliseconds and the
 * per-source packet counts, and serializes them in a fixed order.
 */
package io.siren.federate.core.task.benchmark;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.staging.DataStore.DataEntry;
import io.siren.federate.core.staging.DataStore.DataPartition;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TaskServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Base class used by the tuple_scan benchmark tasks
 */
public abstract class TupleScanTask extends Task2<TaskServices> {

    /**
     * Assigned in open and used in run, so open must precede execution.
     */
    protected Logger logger;

    public TupleScanTask(String id) {
        super(id);
    }

    @Override
    public void open(TaskServices taskContext) {
        super.open(taskContext);
        this.logger = LogManager.getLogger(this.getClass());
    }

    private DataId getDataEntryKey() {
        // Only the first data input is scanned; at least one must be present.
        return getDataInputs()[0];
    }

    protected abstract Partition openPackets(DataPartition dataPartition) throws IOException;

    protected abstract long scanTuple(ValueVector.HolderIterator valueIterator);

    @Override
    protected TaskRunner createExecutor() {
        return new TaskRunner<TaskReport>(getReport(), getExecutor()) {
            @Override
            protected void prepare() {
            }

            @Override
            protected void run() {
                TupleScanReport report = (TupleScanReport) getReport();
                DataStore store = getServices().getDataStore();
                // A missing entry fails the run with a TaskException that names the key.
                DataEntry dataEntry = store.findDataEntry(
                        getJobId(),
                        getDataEntryKey().getIdentifier()
                ).orElseThrow(() ->
                        new TaskException(
                                getJobId(),
                                getType(),
                                "Data entry [" + getDataEntryKey() + "] does not exist."
                        ));

                // Looks up the partition for an empty key list; if it is absent, the run does
                // nothing and the report keeps its default zeros.
                dataEntry.findPartition(Collections.emptyList())
                        .ifPresent(dataPartition -> {
                            for (String source : dataPartition.getSourceIds()) {
                                Collection<Batch> packets = dataPartition.getPackets(source);
                                // One count per source, in getSourceIds order, so the report's
                                // data_entries array follows that order.
                                report.addPacketCount(packets.size());
                            }

                            // Initialized here so the finally block has a start time even when
                            // openPackets throws; in that case the recorded scan time also covers
                            // the failed open.
                            long startTupleScan = System.nanoTime();
                            try {
                                long startInit = System.nanoTime();
                                @SuppressWarnings("PMD.CloseResource")
                                Partition input = openPackets(dataPartition);
                                // Nanoseconds are divided down to whole milliseconds with
                                // truncation, so 2_500_000 ns is recorded as 2.
                                report.setInitTook((System.nanoTime() - startInit) / 1_000_000);
                                report.setTupleCount(input.size());

                                // Restarted so the scan time excludes the time spent opening
                                // packets.
                                startTupleScan = System.nanoTime();
                                long acc = 0;
                                for (Batch tupleCollectionInput : input) {
                                    ValueVector.HolderIterator iterator = tupleCollectionInput.getVector(0).newIterator();
                                    while (iterator.hasNext()) {
                                        // Every scanTuple result feeds acc, which is logged
                                        // afterwards, so the scanned values are consumed.
                                        acc |= scanTuple(iterator);
                                    }
                                }
                                logger.debug("acc={}", acc);
                            } catch (IOException e) {
                                throw new TaskException(
                                        getJobId(),
                                        getType(),
                                        "Could not scan input tuples",
                                        e
                                );
                            } finally {
                                // Recorded in finally, so a failed scan still reports the time
                                // spent up to the failure.
                                report.setTupleScanTook((System.nanoTime() - startTupleScan) / 1_000_000);
                            }
                        });
            }
        };
    }

    @Override
    protected Task2<TaskServices>.ResultBuilder newResultBuilder(TaskReport taskReport) {
        return new ResultBuilder(taskReport) {};
    }

    @Override
    protected TaskReport createReport() {
        return new TupleScanReport();
    }

    /**
     * Serializable report for one tuple scan run; the timings are held in milliseconds.
     */
    public static class TupleScanReport extends TaskReport {

        private int tupleCount;
        private long tupleScanTook;
        private long initTook;

        /**
         * One entry per source of the scanned partition.
         */
        private final List<Integer> packetCounts = new ArrayList<>();

        public TupleScanReport() {
            super();
        }

        /**
         * Read order mirrors writeTo: tupleCount, tupleScanTook, initTook, then the
         * length-prefixed packet counts.
         */
        public TupleScanReport(StreamInput in) throws IOException {
            super(in);
            tupleCount = in.readVInt();
            tupleScanTook = in.readVLong();
            initTook = in.readVLong();

            int len = in.readVInt();
            packetCounts.clear();
            for (int i = 0; i < len; i++) {
                packetCounts.add(in.readVInt());
            }
        }

        void addPacketCount(int packetsCount) {
            packetCounts.add(packetsCount);
        }

        @Override
        public int getDataOutCount() {
            // Data in and out are not tracked here, so all four metrics return -1.
            return -1;
        }

        @Override
        public long getDataOutSize() {
            return -1L;
        }

        @Override
        public long getDataInSize() {
            return -1L;
        }

        @Override
        public int getDataInCount() {
            return -1;
        }

        @SuppressWarnings("PMD.UnnecessaryConstructor")
        int getTupleCount() {
            return tupleCount;
        }

        void setInitTook(long initTook) {
            this.initTook = initTook;
        }
        void setTupleScanTook(long tupleScanTook) {
            this.tupleScanTook = tupleScanTook;
        }

        void setTupleCount(int numberTuplesScanned) {
            this.tupleCount = numberTuplesScanned;

        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVInt(tupleCount);
            out.writeVLong(tupleScanTook);
            out.writeVLong(initTook);

            out.writeVInt(packetCounts.size());
            for (int count : packetCounts) {
                out.writeVInt(count);
            }
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);

            builder.startObject("tuple_scan");
            builder.field("tuples_scanned", tupleCount);
            // TimeValue(long) takes milliseconds, which matches how the timings were stored.
            builder.humanReadableField("tuple_scan_took_in_millis", "tuple_scan_took", new TimeValue(tupleScanTook));
            builder.humanReadableField("init_took_in_millis", "init_took", new TimeValue(initTook));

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
