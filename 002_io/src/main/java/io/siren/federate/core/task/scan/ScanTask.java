/*
 * Scans the tuples staged for a job's first input and records packet counts and timings in a
 * ScanReport. Subclasses supply the tuple reader through createTupleInput and the per-tuple work
 * through scanTuple. The Task2 built by createExecutor does all its work in process: it finds the
 * staged entry, counts packets per source, loads the reader, then walks each tuple collection and
 * the tuples in it. init must run before the executor so that logger2 exists, and ScanReport is
 * rebuilt on the reading side by TaskReport.readReport through its public StreamInput constructor.
 */
package io.siren.federate.core.task.scan;

import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.tuples.input.TupleInput;
import io.siren.federate.core.tuples.input.TupleInput2;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.Task2;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskEvent;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;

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

public abstract class ScanTask extends FederateTask<TaskContext> {

    /**
     * Created in init from the runtime class, so log output is attributed to the concrete
     * subclass; it is null until init has run.
     */
    protected Logger logger2;

    public ScanTask(String jobId) {
        super(jobId);
    }

    @Override
    public void init(TaskContext ctx) {
        super.init(ctx);
        logger2 = LoggerFactory.getLogger(getClass());
    }

    /**
     * Only the first input id is scanned; with no input ids the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    private DataId getFirstSource() {
        return getInputDataIds()[0];
    }

    protected abstract TupleInput2 createTupleInput();

    /**
     * Each result is OR-ed into an accumulator that is only written to the debug log, so the
     * return value never changes the report.
     */
    protected abstract long scanTuple(Tuple tuple);

    @Override
    protected Task2 createExecutor() {
        return new Task2<TaskReport>(getTaskReport(), getExecutor()) {
            @Override
            protected void prepare() {

            }

            @Override
            protected void process() {

                ScanReport report = (ScanReport) getTaskReport();
                DataStore ds = getDataStagingService().getDataStore();
                // A missing entry for the job and this source's type name fails the task with a
                // TaskException before any metric is recorded.
                final DataStore.DataEntry dataEntry = ds.findEntry(getJobId(), getFirstSource().getTypeName())
                        .orElseThrow(() -> new TaskException(getJobId(), getTaskName(), "Data entry [" + getFirstSource() + "] does not exist."));

                // Only the partition found for an empty key list is scanned; if it is absent the
                // report keeps its defaults of zero counts, zero timings and no packet entries.
                dataEntry.findPartition(Collections.emptyList()).ifPresent(dataPartition -> {

                    // One count is appended per source key, in the order getKeys returns them, so
                    // data_entries in the report has one number per source.
                    for (String source : dataPartition.getKeys()) {
                        Collection<ByteView> packets = dataPartition.getPackets(source);
                        report.addPacketCount(packets.size());
                    }

                    // Set before the try so the finally block always has a start point; if
                    // creating or loading the input throws, the recorded scan time covers that
                    // failed init instead, and initTook stays 0.
                    long startTupleScan = System.nanoTime();
                    try {
                        long startInit = System.nanoTime();
                        final TupleInput2 input = createTupleInput();
                        input.load(dataPartition);
                        //only add the time when the program finish executing without exception
                        report.setInitTook((System.nanoTime() - startInit) / 1000000L);

                        report.setTuplesScanned(input.getTupleCount());

                        //total tuple scan
                        startTupleScan = System.nanoTime();
                        long acc = 0;
                        TupleInput2.TupleIterator tupleCollectionIterator = input.iterator();
                        while (tupleCollectionIterator.hasNext()) {
                            TupleInput.TupleIterator iterator = tupleCollectionIterator.getTupleInput().createIterator();
                            while (iterator.hasNext()) {
                                Tuple tuple = iterator.nextTuple();
                                acc |= scanTuple(tuple);
                            }
                        }

                        logger2.debug("acc={}", acc);

                    } catch (IOException exception) {
                        // Only IOException is wrapped, with the job and task names; unchecked
                        // exceptions propagate unchanged, and in both cases the finally block
                        // still records the scan time.
                        throw new TaskException(getJobId(), getTaskName(), "Could not scan input tuples", exception);
                    } finally {
                        // Truncating division turns the nanoTime difference into whole
                        // milliseconds: 2,750,000 ns gives 2 ms.
                        report.setTupleScanTook((System.nanoTime() - startTupleScan) / 1000000L);
                    }
                });
            }
        };
    }

    @Override
    protected FederateTask<TaskContext>.TaskListener createListener(TaskReport taskReport) {
        return new TaskListener(taskReport) {

            @Subscribe
            @Override
            public void onStarted(TaskEvent.TaskExecution event) {
                super.onStarted(event);
            }
        };
    }

    @Override
    protected TaskReport createTaskReport() {
        return new ScanReport();
    }

    public static class ScanReport extends TaskReport {

        private int tuplesScanned;
        private long tupleScanTook;
        private long initTook;
        private final List<Integer> packetsPerSource = new ArrayList<>();

        public ScanReport() {
        }

        /**
         * Must stay public because readReport finds it with getConstructor(StreamInput); it reads
         * its fields in the order writeTo writes them, after the base fields.
         */
        public ScanReport(StreamInput in) throws IOException {
            super(in);
            this.tuplesScanned = in.readVInt();
            this.tupleScanTook = in.readVLong();
            this.initTook = in.readVLong();
            int len = in.readVInt();
            packetsPerSource.clear();
            for (int i = 0; i < len; i++) {
                packetsPerSource.add(in.readVInt());
            }
        }

        void addPacketCount(int packetsCount) {
            packetsPerSource.add(packetsCount);
        }

        @Override
        public int getTupleCount() {
            return -1;
        }

        @Override
        public long getDuration() {
            return -1;
        }

        @Override
        public long getDataSize() {
            return -1;
        }

        @Override
        public int getNodeCount() {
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
            // Order must match the StreamInput constructor: base fields, tuple count, scan time,
            // init time, then the list size followed by each count.
            super.writeTo(out);
            out.writeVInt(tuplesScanned);
            out.writeVLong(tupleScanTook);
            out.writeVLong(initTook);
            out.writeVInt(packetsPerSource.size());
            for (int packetCount : packetsPerSource) {
                out.writeVInt(packetCount);
            }
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);

            builder.startObject("tuple_scan");
            builder.field("tuples_scanned", tuplesScanned);
            //timing
            builder.humanReadableField("tuple_scan_took_in_millis", "tuple_scan_took", new TimeValue(tupleScanTook));

            // TimeValue(long) treats the value as milliseconds, matching the millis stored by
            // process; the nested tuple_scan object follows the base timestamp and uploads fields.
            builder.humanReadableField("init_took_in_millis", "init_took", new TimeValue(initTook));
            builder.startArray("data_entries");
            for (int packetsCount : packetsPerSource) {
                builder.value(packetsCount);
            }
            builder.endArray();
            builder.endObject();
            return builder;
        }


    }
}
