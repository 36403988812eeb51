/*
 * Benchmarks a full scan of one staged data entry. onComplete looks up the entry named by the
 * task's first input and reads its partition, and the subclass builds a TupleSet from it and turns
 * each value of column 0 into a long. The TupleScanReport records packets per source, the tuple
 * count, the time to build the input and the time to scan it, all in milliseconds. runTask does
 * nothing, so all work happens in onComplete, and initialize must run before it to set the logger.
 */
package io.siren.federate.core.benchmark;

import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.io.tuple.input.CollectionInput;
import io.siren.federate.core.io.tuple.input.TupleSet;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.staging.DataStore;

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
 * Task that performs a full scan of the assigned packet list
 */
public abstract class TupleScanTask extends FederateTask<TaskContext> {
    /**
     * Named after the runtime class, so subclasses log under their own name; null until initialize
     * runs.
     */
    protected Logger log;

    public TupleScanTask(final String requestId) {
        super(requestId);
    }

    @Override
    public void initialize(final TaskContext context) {
        super.initialize(context);
        this.log = LogManager.getLogger(this.getClass());
    }

    private DataId getEntry() {
        // Only the first input is scanned.
        return getInputs()[0];
    }

    @Override
    protected TaskListener createTaskWrapper(TaskReport taskReport) {
        return new TaskListener(taskReport) { };
    }

    @Override
    protected TaskReport createReport() {
        return new TupleScanReport();
    }

    /**
     * Builds the tuples to scan from the partition; the runner turns an IOException into a
     * JobTaskException.
     */
    protected abstract TupleSet createInput(DataStore.DataPartition dataPartition) throws IOException;

    /**
     * Maps the iterator's current value to a long; results are combined with OR, so only their set
     * bits reach the logged total.
     */
    protected abstract long scanValue(ColumnVector.VectorValueIterator it);

    @Override
    protected TaskRunner createTaskRunner() {
        return new TaskRunner<TaskReport>(getReport(), getExecutionContext()) {

            @Override
            protected void runTask() {
                // no-op
            }

            @Override
            protected void onComplete() {
                final TupleScanReport report = (TupleScanReport) TupleScanTask.this.getReport();
                DataStore store = TupleScanTask.this.getStagingService().getDataStore();
                // A missing entry fails the task with a JobTaskException, while a missing
                // partition is not an error and leaves the report at its defaults.
                DataStore.DataEntry dataEntry =
                        store.findEntry(TupleScanTask.this.getJobId(), getEntry().getId())
                        .orElseThrow(()->new JobTaskException(TupleScanTask.this.getJobId(), TupleScanTask.this.getTaskId(),
                                "Data entry [" + getEntry() + "] does not exist."));
                dataEntry.findPartition(Collections.emptyList())
                        .ifPresent(dataPartition -> {
                            // One packet count per source is appended, in getSourceIds order,
                            // before any timing starts.
                            for (String source : dataPartition.getSourceIds()) {
                                Collection<CollectionInput> packets =
                                        dataPartition.getPackets(source);
                                report.addPacketCount(packets.size());
                            }

                            long tupleScanTookNs = 0;
                            try {
                                long initTookNs = System.nanoTime();
                                TupleSet input = createInput(dataPartition);
                                // Converts nanoseconds to milliseconds with truncation, e.g.
                                // 2_500_000 ns gives 2 ms.
                                report.setInitTook((System.nanoTime() - initTookNs) / 1_000_000);

                                report.setTuplesScanned(input.getTupleCount());
                                // Non-zero from here on, which tells the finally block that
                                // scanning began; if createInput throws, no scan time is recorded.
                                tupleScanTookNs = System.nanoTime();
                                long acc = 0;
                                for (CollectionInput tupleCollectionInput : input) {
                                    ColumnVector.VectorValueIterator iterator =
                                            tupleCollectionInput
                                                    .getColumn(0).valueIterator();
                                    while (iterator.advance()) {
                                        // OR keeps every scanned value feeding the result that is
                                        // logged below.
                                        acc |= scanValue(iterator);
                                    }
                                }
                                log.debug("acc={}", acc);
                            } catch (IOException exception) {
                                throw new JobTaskException(TupleScanTask.this.getJobId(), TupleScanTask.this.getTaskId(),
                                        "Could not scan input tuples", exception);
                            } finally {
                                if (tupleScanTookNs != 0) {
                                    report.setTupleScanTook((System.nanoTime() - tupleScanTookNs) / 1_000_000);
                                }
                            }
                        });
            }
        };
    }

    public static class TupleScanReport extends TaskReport {
        private int tuplesScanned;
        private long tupleScanTook;
        private long initTook;
        private final List<Integer> packetCounts = new ArrayList<>();

        public TupleScanReport() {
        }

        public TupleScanReport(final StreamInput in) throws IOException {
            super(in);
            // Read in the exact order writeTo writes: tuple count, scan time, init time, then a
            // length-prefixed list of packet counts.
            this.tuplesScanned = in.readVInt();
            this.tupleScanTook = in.readVLong();
            this.initTook = in.readVLong();
            final int len = in.readVInt();
            packetCounts.clear();
            for (int i = 0; i < len; i++) {
                packetCounts.add(in.readVInt());
            }
        }

        void addPacketCount(int packetsCount) {
            this.packetCounts.add(packetsCount);
        }

        @Override
        public int getShardCount() {
            return -1;
        }

        @Override
        public long getTotalTimeMillis() {
            return -1;
        }

        @Override
        public long getTotalBytes() {
            return -1;
        }

        @Override
        public int getNumNodes() {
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
        public XContentBuilder toXContent(XContentBuilder builder, final ToXContent.Params params)
                throws IOException {
            super.toXContent(builder, params);

            builder.startObject("tuple_scan");
            builder.field("tuples_scanned", tuplesScanned);
            // Times are stored in milliseconds, which is the unit TimeValue's single-argument
            // constructor takes.
            builder.humanReadableField("tuple_scan_took_in_millis", "tuple_scan_took", new TimeValue(tupleScanTook));
            builder.humanReadableField("init_took_in_millis", "init_took", new TimeValue(initTook));

            // One count per source of the scanned partition, in the order they were added.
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
