/*
 * Joins two partitioned tuple sets by pairing each left partition with the right partition of the
 * same key and running one PartitionHashJoin per pair on the "federate.task.worker" executor. Each
 * partition join builds a hash table from left join keys to (batch index, tuple index) pairs. It
 * then streams the right tuples, looks up their key, applies the join condition's equality test
 * and passes projected matches to a collector opened from the shared CollectorManager. The task
 * waits for every partition join, finishes the collector manager unless the timeout check fired,
 * and records counts and timings in one HashJoinReport that all partition joins share.
 */
package io.siren.federate.core.join;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.LongObjectScatterMap;

import io.siren.federate.core.plan.operator.join.JoinCondition;
import io.siren.federate.core.schema.tuple.Tuple;
import io.siren.federate.core.schema.tuple.collector.Collector;
import io.siren.federate.core.schema.tuple.collector.CollectorManager;
import io.siren.federate.core.schema.tuple.partition.Partition;
import io.siren.federate.core.schema.tuple.partition.PartitionSet;
import io.siren.federate.core.schema.tuple.partition.TupleBatch;
import io.siren.federate.core.schema.convert.Cursor;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimeoutJob;
import io.siren.federate.core.task.TimeoutReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class HashJoinTask extends JoinTask {

    public HashJoinTask(String jobId) {
        super(jobId);
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
    }

    @Override
    protected TimeoutTask createTask() {
        // The cast to HashJoinReport holds because createTimeoutReport returns the report built by
        // createTaskReport.
        return new TimeoutTask<HashJoinReport>((HashJoinReport) getTimeoutReport()) {
            @Override
            protected void doExecute() {
                CollectorManager collectorManager = getTupleCollector();
                HashJoinReport report = (HashJoinReport) getTimeoutReport();
                TimeoutCheck taskStatus = createTimeoutCheck();
                // Stays 0 when the task returns early on empty input, which the finally block
                // reports as a join time of 0.
                long startTimestamp = 0;

                logger.debug("[{}][{}] Start execution of task", getJobId(), getJobName());

                try {
                    PartitionSet leftPartitions = getLeftTuples();
                    PartitionSet rightPartitions = getRightTuples();

                    // Returning here still runs the finally block, so the report is filled in, but
                    // finish is never called on the collector manager.
                    if (leftPartitions.isEmpty() || rightPartitions.isEmpty()) {
                        return;
                    }

                    startTimestamp = System.nanoTime();
                    List<CompletableFuture> completableFutures = spawnPartitionJoins(leftPartitions, rightPartitions);
                    // allOf completes once every partition join has ended, and completes
                    // exceptionally if any one failed. whenCompleteAsync runs its callback in both
                    // cases, so finish is called even after a failure unless the task timed out.
                    CompletableFuture allOf = CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[completableFutures.size()]));
                    CompletableFuture flush = allOf.whenCompleteAsync((result, error) -> {
                        if (!taskStatus.isTimedOut()) {
                            collectorManager.finish();
                        }
                    }, getThreadPool().executor("federate.task.worker"));

                    // Blocks until the finish callback has run. It rethrows a partition failure
                    // wrapped in CompletionException, which the catch unwraps so TaskException
                    // carries the real cause.
                    flush.join();
                } catch (Throwable e) {
                    if (e instanceof CompletionException) {
                        e = e.getCause();
                    }
                    throw new TaskException(getJobId(), getJobName(), "Could not compute parallel hash join", e);
                } finally {
                    // Both timestamps are cut to milliseconds before subtracting, e.g. start
                    // 1,999,999 ns and end 2,000,001 ns give 2 - 1 = 1 ms.
                    report.setJoinTook(startTimestamp == 0 ? 0 : (System.nanoTime() / 1000000) - (startTimestamp / 1000000));
                    report.addTuplesOut(collectorManager.getTuplesOut());
                    report.addTuplesOutSize(collectorManager.getTuplesOutSize());
                    // On timeout the manager is cancelled rather than finished, which matches the
                    // flush callback skipping finish.
                    if (taskStatus.isTimedOut()) {
                        collectorManager.cancel();
                        report.setTimedOut(true);
                    }
                    logger.debug("[{}][{}] Collected {} tuples", getJobId(), getJobName(), report.getTuplesOut());
                }
            }

            // A left partition whose key has no right partition launches no work. Every launched
            // pair gets its own projection and timeout check but shares the collector manager and
            // the report. batchCount counts launched pairs and later divides the phase totals.
            private List<CompletableFuture> spawnPartitionJoins(PartitionSet leftPartitions, PartitionSet rightPartitions) {
                List<CompletableFuture> completableFutures = new ArrayList<>();
                leftPartitions.getPartitions().forEach(leftPartition -> {
                            rightPartitions.findPartition(leftPartition.getKey()).ifPresent(rightPartition -> {
                                PartitionHashJoin partitionHashJoin = new PartitionHashJoin(
                                        getJobId(), getJobName(),
                                        leftPartition, rightPartition,
                                        getTupleCollector(),
                                        getCondition(),
                                        createProjection(),
                                        (HashJoinReport) report,
                                        createTimeoutCheck(),
                                        logger);
                                // An exception thrown by run surfaces as an exceptional completion
                                // of this future.
                                completableFutures.add(CompletableFuture.runAsync(partitionHashJoin, getThreadPool().executor("federate.task.worker")));
                                ((HashJoinReport) report).incrementBatchCount();
                            });
                        }
                );

                return completableFutures;
            }
        };
    }

    @Override
    protected TimeLimitedListener createListener(TaskReport taskReport) {
        return new TimeLimitedListener((TimeoutReport) taskReport) {
            @Override
            public void finish() {
                super.finish();
                JoinReport report = (JoinReport) getReport();
                logger.debug("[{}][{}] Completed in {} ms", getJobId(), getJobName(), report.getDurationMillis());
            }
        };
    }

    @Override
    protected HashJoinReport createTaskReport() {
        return new HashJoinReport();
    }

    @Override
    protected TimeoutReport createTimeoutReport() {
        return createTaskReport();
    }

    /**
     * Build and probe times are summed over all partition joins through atomic adds, because
     * partition joins running in parallel report into this one object.
     */
    public static class HashJoinReport extends JoinReport {
        private AtomicLong buildPhaseTook = new AtomicLong(0);
        private AtomicLong probePhaseTook = new AtomicLong(0);
        private AtomicInteger batchCount = new AtomicInteger(0);

        void addBuildPhaseTook(long buildPhaseTook) {
            this.buildPhaseTook.addAndGet(buildPhaseTook);
        }

        long getBuildPhaseTook() {
            return buildPhaseTook.get();
        }

        void addProbePhaseTook(long probePhaseTook) {
            this.probePhaseTook.addAndGet(probePhaseTook);
        }

        long getProbePhaseTook() {
            return probePhaseTook.get();
        }

        void incrementBatchCount() {
            batchCount.incrementAndGet();
        }

        int getBatchCount() {
            return batchCount.get();
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            // Fields must be read in the same order writeTo writes them: the superclass fields,
            // then two longs and an int.
            buildPhaseTook = new AtomicLong(in.readLong());
            probePhaseTook = new AtomicLong(in.readLong());
            batchCount = new AtomicInteger(in.readInt());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeLong(buildPhaseTook.get());
            out.writeLong(probePhaseTook.get());
            out.writeInt(batchCount.get());
        }

        @Override
        public XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.innerToXContent(builder, params);
            // Guards the division when no partition pair was launched. Otherwise the averages use
            // integer division, e.g. 30 ms of build time over 4 joins gives 7 ms.
            if (getBatchCount() == 0) {
                builder.timeValueField("avg_build_phase_took_in_millis", "avg_build_phase_took", 0);
                builder.timeValueField("avg_probe_phase_took_in_millis", "avg_probe_phase_took", 0);
            } else {
                builder.timeValueField("avg_build_phase_took_in_millis", "avg_build_phase_took", getBuildPhaseTook() / getBatchCount());
                builder.timeValueField("avg_probe_phase_took_in_millis", "avg_probe_phase_took", getProbePhaseTook() / getBatchCount());
            }

            return builder;
        }

    }

    /**
     * Lets probe set the protected index directly, so a cursor can be pointed at a stored tuple
     * position before it is passed to TupleBatch.get.
     */
    private static class TupleCursor extends Cursor {
        void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Joins one left/right partition pair. buildHashTable must run before probe, because it opens
     * the collector and sets hashTable and rightBatchIterator, which probe reads.
     */
    static class PartitionHashJoin implements Runnable {
        private final String jobId;
        private final String jobType;
        private final Partition leftBatches, rightBatches;
        private final CollectorManager collectorManager;
        private Collector collector;
        private final JoinCondition joinCondition;
        private final Projection projection;
        private final HashJoinReport report;
        private final TimeoutJob.TimeoutCheck taskStatus;
        /**
         * Each value is a flat list in which each consecutive pair of ints is a left batch index
         * followed by a tuple index within that batch.
         */
        private LongObjectScatterMap<IntArrayList> hashTable;
        private Partition.PartitionBatchIterator rightBatchIterator;
        protected Logger logger;

        PartitionHashJoin(String jobId, String type, Partition leftBatches, Partition rightBatches, CollectorManager collectorManager,
                          JoinCondition joinCondition, Projection projection, HashJoinReport report,
                          TimeoutJob.TimeoutCheck taskStatus, Logger logger) {
            this.collectorManager = collectorManager;
            this.jobId = jobId;
            this.jobType = type;
            this.leftBatches = leftBatches;
            this.rightBatches = rightBatches;
            this.joinCondition = joinCondition;
            this.projection = projection;
            this.report = report;
            this.taskStatus = taskStatus;
            this.logger = logger;
        }

        @Override
        public void run() {
            try {
                // If the task already timed out, nothing is opened, and closeResources copes with
                // the null collector and table.
                if (!taskStatus.isTimedOut()) {
                    buildHashTable();
                    probe();
                    flushCollector();
                }
            } catch (IOException e) {
                // Only IOException is wrapped here. Other runtime errors propagate unchanged to
                // the future.
                throw new TaskException(jobId, jobType, "Could not read relations", e);
            } finally {
                closeResources();
            }
        }

        void buildHashTable() throws IOException {
            long startTimestamp = System.nanoTime();
            collector = collectorManager.open();
            int leftKeyPos = joinCondition.getLeftKeyPos();

            // The map is pre-sized from the left partition's size to limit resizing while it is
            // filled.
            hashTable = new LongObjectScatterMap<>(leftBatches.size());
            // We will iterate over the tuples of the left relation and place them inside our hash
            // table. Below is the state related with the iteration process
            Partition.PartitionBatchIterator leftBatchesIterator = leftBatches.batchIterator();
            int leftBatchIndex = 0;
            // pick a batch from left relation
            while (leftBatchesIterator.hasNext()) {
                TupleBatch leftBatchInput = leftBatchesIterator.next();
                TupleBatch.TupleBatchIterator leftBatchIterator = leftBatchInput.iterator();
                // for each batch tuple
                int leftTupleIndex = 0;
                while (leftBatchIterator.hasNext()) {
                    Tuple leftTuple = leftBatchIterator.next();
                    // Tuples with equal keys share one list, so duplicate keys simply add more
                    // pointer pairs. A key match is not taken as a join match: probe still applies
                    // the equality test.
                    long leftKey = leftTuple.get(leftKeyPos);
                    //  either retrieve a list of already saved tuple pointers, or, create a new list
                    int leftKeyIndex = hashTable.indexOf(leftKey);
                    // A negative result means the key is absent. indexInsert takes that value as
                    // the slot to insert into.
                    if (leftKeyIndex < 0) {
                        hashTable.indexInsert(leftKeyIndex, leftKey, new IntArrayList());
                        // The insert may resize the table, so the slot that indexGet reads below
                        // is looked up again.
                        leftKeyIndex = hashTable.indexOf(leftKey);
                    }
                    IntArrayList intList = hashTable.indexGet(leftKeyIndex);
                    // each two subsequent elements contain batchIndex, tupleIndex
                    intList.add(leftBatchIndex);
                    intList.add(leftTupleIndex);
                    leftTupleIndex++;
                }
                // This counter must follow the same order as collectBatches, so that a stored
                // batch index selects the same batch in probe.
                leftBatchIndex++;
            }
            // prepare the right partition batch iterator for the probe phase
            rightBatchIterator = rightBatches.batchIterator();

            // Cut to milliseconds before subtracting, as in the task's join time.
            long took = System.nanoTime() / 1000000 - startTimestamp / 1000000;
            report.addBuildPhaseTook(took);
        }

        void probe() throws IOException {
            TupleCursor cursor = new TupleCursor();
            JoinCondition.EqualityTest equalitor = joinCondition.getEqualityTest();
            int rightKeyPos = joinCondition.getRightKeyPos();
            // We will iterate the tuple collection and probe all of its elements against the hash table
            // We use the right relation to probe tuple pointers in the left via hash table
            List<TupleBatch> leftBatchesList = collectBatches(leftBatches);
            long startTimestamp = System.nanoTime();
            // pick a batch from right relation
            while (!taskStatus.isTimedOut() && rightBatchIterator.hasNext()) {
                TupleBatch rightBatchInput = rightBatchIterator.next();
                TupleBatch.TupleBatchIterator rightTupleIterator = rightBatchInput.iterator();
                // for each tuple
                while (rightTupleIterator.hasNext()) {
                    Tuple rightTuple = rightTupleIterator.next();
                    int index = hashTable.indexOf(rightTuple.get(rightKeyPos));
                    if (index >= 0) {
                        IntArrayList values = hashTable.indexGet(index);
                        // for each tuple pointer: 0 = batch index, 1 = tuple index
                        for (int i1 = 0; i1 < values.size(); i1 += 2) {
                            // retrieve the corresponding left tuple from its batch
                            cursor.setIndex(values.get(i1 + 1));
                            Tuple leftTuple = leftBatchesList.get(values.get(i1)).get(cursor);
                            if (equalitor.test(leftTuple, rightTuple)) {
                                collector.collect(projection.project(leftTuple, rightTuple));
                            }
                        }
                    }
                }
            }

            long took = System.nanoTime() / 1000000 - startTimestamp / 1000000;
            report.addProbePhaseTook(took);
        }

        private List<TupleBatch> collectBatches(Partition tuplesPartition) {
            List<TupleBatch> batches = new ArrayList<>();
            Partition.PartitionBatchIterator tupleCollectionIterator = tuplesPartition.batchIterator();
            while (tupleCollectionIterator.hasNext()) {
                batches.add(tupleCollectionIterator.next());
            }

            return batches;
        }

        /**
         * Called only after probe completes without error. The collector is closed separately in
         * closeResources.
         */
        void flushCollector() {
            collector.flush();
        }

        /**
         * Runs in run's finally block on success, failure or timeout. It closes the collector only
         * if it was opened, and drops the table so its memory can be released.
         */
        void closeResources() {
            if (collector != null) {
                collector.close();
            }
            if (hashTable != null) {
                hashTable.clear();
            }
            hashTable = null;
        }
    }

}
