package io.siren.federate.core.task.join;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.partition.Partitions;
import io.siren.federate.core.io.tuple.DataStoreReader;
import io.siren.federate.core.io.memory.TaskBufferManager;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskServices;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.exec.Sink;
import io.siren.federate.core.task.exec.TimingReport;
import io.siren.federate.core.task.exec.upload.HashPartitionSink;
import io.siren.federate.core.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;

/**
 * A local hash join of the two staged inputs of a node. The probe (left) input is split into as
 * many parts as the {@link #JOIN_TASK_SETTING} allows, each part runs the join pipeline of the
 * subclass against the whole table (right) input, and the joined rows are sent to the nodes of the
 * shards they belong to.
 */
public abstract class JoinTask extends AbstractJoinTask {

    private static final String JOIN_TASK_KEY = "siren.io.pipeline.hash.partitions_per_node";

    /**
     * The number of parts the probe input of a node is split into, each joined by its own worker.
     */
    public static final Setting<Integer> JOIN_TASK_SETTING = new Setting<>(
            JOIN_TASK_KEY,
            s -> Integer.toString(Math.max(EsExecutors.allocatedProcessors(s) - 1, 1)),
            s -> Setting.parseInt(s, 1, JOIN_TASK_KEY),
            Setting.Property.NodeScope, Setting.Property.Dynamic);

    protected TaskContext taskResources;

    /**
     * The node of each target shard, keyed by the hash of the shard id, as the "_shard_id" column
     * holds it.
     */
    protected Map<String, String> exchangeService;

    protected int batchSize;

    protected Sink sink;

    private int partitionCount;

    public JoinTask(String jobId) {
        super(jobId);
    }

    @Override
    public void open(TaskServices services) {
        super.open(services);
        taskResources = new TaskContext(getJobId(), services.clusterService.localNode().getId(), getDataOutput(), getCancellationToken());

        Collection<SearchLocks.SearchLockShard> shards = getTaskSettings().getSearchShardTargets()
                .orElseThrow(() -> new IllegalStateException("Target search shards are missing"));
        exchangeService = new HashMap<>();
        for (SearchLocks.SearchLockShard shard : shards) {
            exchangeService.put(Integer.toString(shard.toShardId().hashCode()), shard.getNodeId());
        }
        if (exchangeService.isEmpty()) {
            throw new IllegalStateException("No node found for shards " + shards);
        }

        Settings dynamicSettings = services.clusterService.state().metadata().settings();
        Settings nodeSettings = services.clusterService.getSettings();
        partitionCount = JOIN_TASK_SETTING.get(dynamicSettings, nodeSettings);
        batchSize = JoinPipelineFactory.BATCH_SIZE_SETTING.get(dynamicSettings, nodeSettings);
        int numberOfNodes = (int) exchangeService.values().stream().distinct().count();
        long maxPacketSize = JoinPipelineFactory.MAX_PACKET_SIZE_SETTING.get(dynamicSettings, nodeSettings).getBytes();
        sink = new HashPartitionSink(getResultBuilder(), getDataUploadService(),
                services.bufferAllocatorService.getJobManager(getJobId()).getAllocator(), getThreadPool(),
                numberOfNodes, maxPacketSize, numberOfNodes);
    }

    /**
     * The sink is closed once the task has completed, since closing it drops the uploads not yet
     * started.
     */
    @Override
    public void close() {
        try {
            if (sink != null) {
                sink.close();
            }
        } finally {
            super.close();
        }
    }

    protected TaskBufferManager getExecutionContext() {
        return getBufferAllocatorService();
    }

    /**
     * The runnable joining a part of the probe input with the table input.
     */
    protected abstract Runnable createJoinRunnable(Partition leftBatches, Partition rightBatches, PipelineReport report);

    @Override
    protected TimeoutTaskReport createReport() {
        return new Report();
    }

    @Override
    protected TimedTaskListener newResultBuilder(TaskReport taskReport) {
        return new JoinTaskListener(this, (TimeoutTaskReport) taskReport);
    }

    @Override
    protected JoinWorker createWorker() {
        return new Worker(createLeftInput(), createRightInput(), (Report) getJoinReport(), getExecutor());
    }

    private class Worker extends JoinWorker {

        Worker(Partitions leftInput, Partitions rightInput, Report report, ExecutorService workerExecutor) {
            super(leftInput, rightInput, report, workerExecutor);
        }

        @Override
        protected void run() {
            try {
                DataStoreReader reader = new DataStoreReader(getServices().getDataStore());
                DataStore.DataEntry leftEntry = getServices().getDataStore().findDataEntry(getJobId(), getDataInputs()[0].getIdentifier())
                        .orElseThrow(() -> new IOException("Missing left input " + getDataInputs()[0]));
                List<CompletableFuture<Void>> workers = new ArrayList<>();
                for (List<String> path : leftEntry.getPartitionPaths()) {
                    Partition left = reader.getDataPartition(getJobId(), getDataInputs()[0], path);
                    Partition right = reader.getDataPartition(getJobId(), getDataInputs()[1], path);
                    // a join needs rows on both sides
                    if (left.size() == 0 || right.size() == 0) {
                        continue;
                    }
                    for (Partition part : split(left, partitionCount)) {
                        PipelineReport pipelineReport = ((Report) report).getWorkerReport();
                        workers.add(CompletableFuture.runAsync(createJoinRunnable(part, right, pipelineReport), workerExecutor));
                    }
                }
                CompletableFuture.allOf(workers.toArray(CompletableFuture[]::new)).join();
                // sends what the workers left in the buffers of the sink
                sink.flush();
            } catch (Throwable t) {
                throw new TaskException(getJobId(), getType(), "Could not compute the hash join", ExceptionUtil.unwrapCompletion(t));
            } finally {
                // a stop requested by the time limit leaves the output partial
                if (getCancellationToken().isStopRequested()) {
                    ((Report) report).setTimedOut(true);
                }
            }
        }
    }

    /**
     * Splits the batches of a partition into at most the given number of parts, the batches taken
     * in turn.
     */
    static List<Partition> split(Partition partition, int parts) {
        List<List<Batch>> lists = new ArrayList<>();
        int index = 0;
        for (Batch batch : partition) {
            if (lists.size() < parts) {
                lists.add(new ArrayList<>());
            }
            lists.get(index++ % parts).add(batch);
        }
        List<Partition> result = new ArrayList<>(lists.size());
        for (List<Batch> batches : lists) {
            result.add(new SubPartition(partition.getFields(), batches));
        }
        return result;
    }

    /**
     * Some of the batches of a partition.
     */
    private static class SubPartition implements Partition {
        private final ProjectField[] fields;
        private final List<Batch> batches;

        SubPartition(ProjectField[] fields, List<Batch> batches) {
            this.fields = fields;
            this.batches = Collections.unmodifiableList(batches);
        }

        @Override
        public ProjectField[] getFields() {
            return fields;
        }

        @Override
        public int size() {
            return batches.stream().mapToInt(Batch::size).sum();
        }

        @Override
        public long getSizeInBytes() {
            return batches.stream().mapToLong(Batch::getSizeInBytes).sum();
        }

        @Override
        public Batch getBatch(int index) {
            return batches.get(index);
        }

        @Override
        public Iterator<Batch> iterator() {
            return batches.iterator();
        }
    }

    /**
     * The report of a join task, with the report of each of its pipelines.
     */
    public static class Report extends JoinReport<PipelineReport> {

        public Report() {
        }

        public Report(org.elasticsearch.common.io.stream.StreamInput in) throws IOException {
            super(in);
            workers.addAll(in.readCollectionAsList(PipelineReport::new));
        }

        @Override
        PipelineReport getWorkerReport() {
            PipelineReport workerReport = new PipelineReport();
            workers.add(workerReport);
            return workerReport;
        }

        @Override
        public void writeTo(org.elasticsearch.common.io.stream.StreamOutput out) throws IOException {
            super.writeTo(out);
            synchronized (workers) {
                out.writeCollection(workers);
            }
        }
    }

    /**
     * The report of one join pipeline, with the times of its build and probe phases.
     */
    public static class PipelineReport extends JoinReport.JoinWorkerReport {
        private final TimingReport.NamedTimeRecorder buildTimer = new TimingReport.NamedTimeRecorder("build");
        private final TimingReport.NamedTimeRecorder probeTimer = new TimingReport.NamedTimeRecorder("probe");
        private long buildStart;
        private long probeStart;

        public PipelineReport() {
            getPipeline().addRecorder(buildTimer);
            getPipeline().addRecorder(probeTimer);
        }

        public PipelineReport(org.elasticsearch.common.io.stream.StreamInput in) throws IOException {
            super(in);
        }

        public void startBuild() {
            buildStart = System.currentTimeMillis();
        }

        public void endBuild() {
            buildTimer.addTime(System.currentTimeMillis() - buildStart);
        }

        public void startProbe() {
            probeStart = System.currentTimeMillis();
        }

        public void endProbe() {
            probeTimer.addTime(System.currentTimeMillis() - probeStart);
        }
    }
}
