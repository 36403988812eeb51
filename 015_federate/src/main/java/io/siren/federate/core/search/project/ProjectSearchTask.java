/*
 * Runs a projection search over one shard. initialize builds the output pipeline and stores the
 * input tuple count and size in the ProjectReport. The parallel runner then submits one
 * SearchWorker per index leaf, and each worker gets its own registered WorkerReport. Each worker
 * builds a collector and a LeafScanner and scans its leaf into the shared pipeline. The runner
 * waits for all workers, runs a completion step on the pipeline sink, and turns failures into
 * JobTaskException. release closes the sink and then lets the superclass close the search context.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.async.AsyncTasks;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.CancellableShardTaskContext;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.PipelineFactory;
import io.siren.federate.core.search.project.collector.CollectingCollector;
import io.siren.federate.core.search.project.collector.LeafCollector2;
import io.siren.federate.core.search.project.collector.ProjectingCollector;
import io.siren.federate.core.search.project.collector.TupleBatch;
import io.siren.federate.core.search.project.scan.LeafScanner;
import io.siren.federate.core.search.project.scan.ProjectionState;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Shard level
 */
public class ProjectSearchTask extends ShardSearchTask {
    /**
     * Must be set before execution. createWorkers streams it to pick the score mode, and every
     * LeafScanner receives it; a null array fails in createWorkers.
     */
    private PhysicalField[] projectedFields;
    /**
     * Built in initialize and shared by all workers; it stays null until then, which release
     * checks for.
     */
    private PipelineFactory.PipelinePlan pipeline;

    public ProjectSearchTask(String jobId) {
        super(jobId);
    }

    public void setProjectedFields(PhysicalField[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    @Override
    public void initialize(CancellableShardTaskContext taskContext) {
        // The superclass must run first, because it creates the searchContext and logger that this
        // task and its workers use.
        super.initialize(taskContext);
        var taskExecutionContext = new TransferInfo(getJobId(), shardId.toString(), getDataInputId(), getTaskStatus());
        pipeline = PipelineFactory.create(taskContext, taskExecutionContext, getPlan(), getTaskContext(), getTaskPlan().getBufferAllocator());

        // Counts the tuples of every data input that the query references for this shard, and
        // stores the totals as the report's input count and size.
        TupleCounter tuplesInputCounter = new TupleCounter(shardId, getDataStagingService(), getJobId());
        tuplesInputCounter.visit(query);
        getProjectReport().setDataInCount(tuplesInputCounter.getTupleCount());
        getProjectReport().setDataInSize(tuplesInputCounter.getTupleSize());
    }

    @Override
    protected ParallelTaskRunnable<ProjectReport> createParallelRunner() {
        // Every worker report created below is registered on this same ProjectReport.
        return new ParallelTaskRunnable<ProjectReport>(getProjectReport(), getExecutorService()) {
            @Override
            protected void beforeExecute() {
            }

            @Override
            protected void execute() {
                var taskStatus = getTaskStatus();
                var report = getProjectReport();

                logger.debug("[{}][{}] Start execution of task", getJobId(), getType());
                try {
                    // One future per leaf. allOf completes only once every future has completed,
                    // normally or exceptionally.
                    CompletableFuture<Void>[] completableFutures = createWorkers();
                    CompletableFuture<Void> allOf = CompletableFuture.allOf(completableFutures);
                    // The completion step runs on success or failure alike, on the SAME executor.
                    // join then rethrows any worker failure wrapped in a CompletionException.
                    CompletableFuture<Void> flush = allOf.whenCompleteAsync((aVoid, error) -> {
                        if (!taskStatus.isActive()) {
                            pipeline.getSink().flush();
                        }
                    }, getThreadPool().executor(ThreadPool.Names.SAME));
                    flush.join();
                } catch (Throwable t) {
                    // A JobTaskException found by unwrapping is rethrown unchanged; any other
                    // cause is wrapped in a new one with the job id and type.
                    Throwable t1 = ErrorClassifier.unwrap(t);
                    if (t1 instanceof JobTaskException) {
                        throw (JobTaskException) t1;
                    }
                    throw new JobTaskException(getJobId(), getType(), "Could not search and project", t1);

                } finally {
                    // In finally, so the timed-out flag is recorded even when a worker failed.
                    if (taskStatus.isTimedOut()) {
                        report.setTimedOut(true);
                    }
                    logger.debug("[{}][{}] Collected {} data elements",
                            getJobId(), getType(), report.getShardCount());
                }
            }

            private CompletableFuture<Void>[] createWorkers() throws IOException {
                // Scores are computed only if some projected field asks for them. Otherwise
                // COMPLETE_NO_SCORES lets Lucene skip scoring.
                final boolean projectScore = Arrays.stream(ProjectSearchTask.this.projectedFields).anyMatch(PhysicalField::isProjectScore);
                // One Weight is built from the rewritten query and shared by all leaves, with a
                // boost of 1.0.
                Weight weight = searchContext.searcher().createWeight(
                        searchContext.rewrittenQuery(),
                        projectScore ? ScoreMode.COMPLETE : ScoreMode.COMPLETE_NO_SCORES,
                        1.0f);
                List<LeafReaderContext> leaves = searchContext.searcher().getIndexReader().leaves();
                // The array has one slot per leaf. With no leaves it is empty, and allOf completes
                // at once.
                CompletableFuture<Void>[] completableFutures = new CompletableFuture[leaves.size()];
                for (int i = 0; i < leaves.size(); i++) {
                    LeafReaderContext leafReaderContext = leaves.get(i);
                    // Each worker gets a fresh WorkerReport, registered before submission, so the
                    // report's averages divide by the number of leaves.
                    var worker = new SearchWorker(getJobId(), getType(), leafReaderContext, weight, pipeline,
                            report.markStart(), getTaskStatus(), searchContext, projectScore);
                    completableFutures[i] = AsyncTasks.submit(ProjectSearchTask.this, worker, getExecutorService());
                }
                return completableFutures;
            }
        };
    }

    @Override
    public void release() {
        // The sink is closed before super.release closes the search context. The finally block
        // makes sure the context is still released if close throws.
        try {
            if (pipeline != null) {
                pipeline.getSink().close();
            }
        } finally {
            super.release();
        }
    }

    @Override
    protected TimeoutEventHandler createTimeoutHandler(TaskReport taskReport) {
        return new TimeoutEventHandler((TimedOutTaskReport) taskReport) {
            @Override
            public void onTimeout() {
                // After the base timeout handling, logs the took time and the hit total of the
                // report.
                super.onTimeout();

                ProjectReport report = (ProjectReport) getTimeoutReport();
                logger.debug("[{}][{}] Completed in {} ms with totalHits={}",
                        getJobId(), getType(), report.getTookInMillis(), report.getTotalHits());
            }
        };
    }

    public ProjectReport getProjectReport() {
        // The cast relies on the report being the ProjectReport that newProjectReport creates.
        return (ProjectReport) super.getReport();
    }

    @Override
    protected TimedOutTaskReport newProjectReport() {
        return new ProjectReport();
    }

    @Override
    public TimedOutTaskReport getReport() {
        return getProjectReport();
    }

    @Override
    protected TaskReport createTaskReport() {
        return newProjectReport();
    }

    @Override
    protected TaskRunner createExecutor() {
        return createParallelRunner();
    }

    @Override
    public TaskReport getTaskReport() {
        return getProjectReport();
    }

    /**
     * Scans a single leaf (segment) into the shared pipeline and records its timings in its own
     * WorkerReport.
     */
    private class SearchWorker implements Runnable {
        private final String jobId;
        private final String type;
        private TupleBatch collector;
        private ProjectionState scanner;
        private final boolean projectScore;

        private final LeafReaderContext leafContext;
        private final Weight weight;
        private final PipelineFactory.PipelinePlan pipeline;
        private final ProjectReport.WorkerReport report;
        private final AbstractTask.TaskStatus taskStatus;
        private final SearchContext searchContext;
        /**
         * Captured when the worker is constructed, which is just before it is submitted, so the
         * gap to run() is time spent queued.
         */
        private final long startMillis = System.currentTimeMillis();

        SearchWorker(final String jobId, final String type, final LeafReaderContext leafReaderContext, final Weight weight,
                              final PipelineFactory.PipelinePlan pipeline, final ProjectReport.WorkerReport report,
                              final AbstractTask.TaskStatus taskStatus, final SearchContext searchContext, boolean projectScore) {
            this.projectScore = projectScore;
            this.jobId = jobId;
            this.type = type;
            this.leafContext = leafReaderContext;
            this.weight = weight;
            this.pipeline = pipeline;
            this.report = report;
            this.taskStatus = taskStatus;
            this.searchContext = searchContext;
        }

        @Override
        public void run() {
            try {
                // Created at 1000 and started at 1040 gives a waiting time of 40 ms.
                report.setWaitingTookInMillis(System.currentTimeMillis() - startMillis);
                if (!taskStatus.isActive()) {
                    report.markStart();
                    prepare();
                    collect();
                    report.markStop();
                }
            } catch (Throwable t) {
                // Any failure is wrapped with the job id and type. It then surfaces through the
                // worker's future to flush.join().
                throw new JobTaskException(jobId, type,
                        "Unexpected error during execution of search project task worker", t);
            }
        }

        void prepare() {
            // A ProjectingCollector, which receives the task plan, is used when the score is
            // projected; otherwise a CollectingCollector.
            if (projectScore) {
                this.collector = new ProjectingCollector(weight, report, ProjectSearchTask.this.getTaskPlan());
            } else {
                this.collector = new CollectingCollector(weight, report);
            }
            this.scanner = new LeafScanner(leafContext, pipeline, searchContext, report, projectedFields);
            // Records the id of the thread actually running this worker, which is later written as
            // thread_id.
            report.setThreadId(Thread.currentThread().getId());
        }

        void collect() throws IOException {
            // Per-leaf collector. finish runs in finally, so it is called even when the scan
            // throws.
            LeafCollector2 leafCollector = collector.getLeafCollector(leafContext);
            try {
                scanner.scan(leafCollector);
            } finally {
                leafCollector.finish();
            }
        }
    }
}
