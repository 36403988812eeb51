/*
 * Runs a search on one shard and streams the projected fields of every matching document to an
 * output block. The base class's start builds the search context; start here then builds the tuple
 * collector manager and records the input-tuple counts. The runner creates one Weight, submits one
 * ProjectWorker per index leaf to the worker executor and waits for all of them. Each worker takes
 * its own TupleCollector from the shared manager, collects and projects its leaf's matches, and
 * records timings and output counts in its own WorkerReport inside the shared ProjectTaskReport.
 * close releases the collector manager before the base class closes the search context.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.upload.TupleCollectorException;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollectorManagerFactory;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.ShardTaskContext;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;
import io.siren.federate.core.task2.TimedOutReport;
import io.siren.federate.core.collector.BitSetCollectorFactory;
import io.siren.federate.core.collector.CollectorFactory;
import io.siren.federate.core.collector.ResultCollector;
import io.siren.federate.core.collector.ScoreCollectorFactory;
import io.siren.federate.core.h.search.terms.LeafConsumer;
import io.siren.federate.core.h.search.terms.ProjectionLeafCollector;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.concurrent.FutureSubmitter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Runs a search and project task. This implementation matches documents using
 * the search machinery, then projects the fields of the matching documents leaf by leaf.
 */
public class SearchProjectTask extends SearchProjectTaskBase {

    /**
     * Must be set through setProjectedFields before start: both the collector factory and
     * submitWorkers read it.
     */
    ProjectField[] projectedFields;
    /**
     * Shared by all workers; null until start has run, which is why close checks it.
     */
    TupleCollectorManager tupleCollector;

    /**
     * Creates a search project task
     *
     * @param jobId job this task is part of
     */
    public SearchProjectTask(String jobId) {
        super(jobId);
    }

    public void setProjectedFields(ProjectField[] projectedFields) { this.projectedFields = projectedFields; }

    /**
     * Starts the task, creating the tuple collector and counting the input tuples
     *
     * @param taskContext the shard task context
     */
    @Override
    public void start(ShardTaskContext taskContext) {
        // The base start runs first so the logger and search context exist before the collector
        // and workers are built.
        super.start(taskContext);
        tupleCollector = createTupleCollector(taskContext);

        // Input size is measured by running the query through a TupleCounter for this shard and
        // job. Its count and byte size become the tuples_in figures; output figures come later
        // from the workers.
        TupleCounter tuplesInputCounter = new TupleCounter(shardId, getDataStagingService(), getJobId());

        tuplesInputCounter.collect(query);

        getTimedOutReport().setTuplesInCount(tuplesInputCounter.getTupleCount());
        getTimedOutReport().setTuplesInSize(tuplesInputCounter.getTupleSize());
    }

    private TupleCollectorManager createTupleCollector(TaskContext taskContext) {
        TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext, getTaskListener());
        // The shard id string is passed as the source id of the uploaded tuples.
        String sourceId = shardId.toString();
        try {
            return tupleCollectorFactory.createCollectorManager(getReport(),
                    projectedFields,
                    getJobId(),
                    getOutputBlock(),
                    sourceId,
                    getBufferAllocator());
        } catch (TupleCollectorException e) {
            // Collector creation errors are rethrown as TaskException tagged with job and task
            // type, so start fails before any worker runs.
            throw new TaskException(getJobId(), getTaskType(), e);
        }
    }

    @Override
    protected CancellableRunner<ProjectTaskReport> newCancellableRunner(){
        return new CancellableRunner<>(getTimedOutReport(), getWorkerExecutor()) {

            // Nothing to prepare: the search context and collector manager are already built in
            // start.
            @Override
            protected void prepare() {

            }

            @Override
            protected void doWork() {
                CancellationState taskStatus = getCancellationChecker();
                ProjectTaskReport report = getTimedOutReport();
                logger.debug("[{}][{}] Start execution of task", getJobId(), getTaskType());
                try {
                    // allOf completes once every leaf future completes, and exceptionally if any
                    // of them failed; with zero leaves it completes at once.
                    CompletableFuture<Void>[] completableFutures = submitWorkers();
                    CompletableFuture<Void> allOf = CompletableFuture.allOf(completableFutures);
                    // whenCompleteAsync runs its callback on either outcome and passes the
                    // original failure on, so join below still throws if a worker failed.
                    CompletableFuture<Void> flush = allOf.whenCompleteAsync((aVoid, error) -> {
                        // if error is cancel (TimeOut, something else?) task already cancelled consumer
                        if (! taskStatus.shouldStop()) {
                            tupleCollector.cancel();
                        }
                    }, getThreadPool().executor(ThreadPool.Names.SAME));

                    // Blocks the runner thread until every worker and the callback are done;
                    // failures arrive wrapped in CompletionException.
                    flush.join();
                } catch (Throwable t){
                    // The completion wrapper is removed so a TaskException thrown inside a worker
                    // reaches the caller unchanged, while anything else is wrapped with a generic
                    // message.
                    Throwable t1 = ExceptionUtil.unwrapCompletion(t);
                    if (t1 instanceof TaskException){
                        throw (TaskException) t1;
                    }
                    throw new TaskException(getJobId(), getTaskType(), "Could not search and project", t1);
                } finally {
                    // Runs after success and failure alike, so a cancelled run is marked timed out
                    // in the report even when a worker threw.
                    if (taskStatus.isCancelRequested()) {
                        tupleCollector.start();
                        // in any case setting timedOut if cancelled
                        report.setTimedOut(true);
                    }
                    logger.debug("[{}][{}] Collected {} tuples", getJobId(), getTaskType(), report.getTuplesOutCount());
                }
            }

            private CompletableFuture<Void>[] submitWorkers() throws IOException {
                // Scores are computed only when some projected field isCollection; otherwise the
                // COMPLETE_NO_SCORES mode is used.
                boolean projectScore = Arrays.stream(projectedFields).anyMatch(ProjectField::isCollection);
                // leaves are processed by concurrent workers, so field usage tracking must be thread safe
                FieldUsageStatsPatch.enableUsageConcurrency(searchContext.searcher().getDirectoryReader());
                // One Weight is created for the whole search and shared by every worker; each
                // worker builds only a per-leaf collector from it.
                Weight weight = searchContext.searcher().createWeight(searchContext.query(),
                        projectScore ? ScoreMode.COMPLETE : ScoreMode.COMPLETE_NO_SCORES,
                        1.0F);
                org.elasticsearch.action.search.d searchJoinExecutionContext =
                        (org.elasticsearch.action.search.d) searchContext.getSearchExecutionContext();
                // One future per leaf: an index with 3 segments gives 3 workers, 3 WorkerReports
                // and an array of length 3, run concurrently on the worker executor.
                List<LeafReaderContext> leaves = searchContext.searcher().getIndexReader().leaves();
                CompletableFuture<Void>[] completableFutures = new CompletableFuture[leaves.size()];
                for (int i = 0; i < leaves.size(); i++) {
                    LeafReaderContext leafReaderContext = leaves.get(i);

                    // Each worker gets a new WorkerReport appended to the shared task report, so
                    // totals such as getTuplesOutCount are sums over leaves.
                    ProjectWorker worker = new ProjectWorker(getJobId(),
                            getTaskType(),
                            leafReaderContext,
                            weight,
                            tupleCollector,
                            getTimedOutReport().newWorkerReport(),
                            getCancellationChecker(),
                            searchContext,
                            getThreadPool(),
                            logger,
                            searchJoinExecutionContext.a(getJobId(), projectedFields, getScriptFields()),
                            projectScore);
                    completableFutures[i] = FutureSubmitter.submit(SearchProjectTask.this, worker, getWorkerExecutor());
                }
                return completableFutures;
            }
        };

    }

    @Override
    public void close() {
        // The collector manager is closed first, and super.close runs in finally so the search
        // context is closed even if that throws.
        try{
            if (tupleCollector != null){
                tupleCollector.close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected TimeLimitedListener newListener(TaskReport taskReport) {
        return new TimeLimitedListener((TimedOutReport) taskReport) {
            @Override
            public void onComplete() {
                // After the base completion handling, logs the duration and the hit total summed
                // over the worker reports.
                super.onComplete();
                ProjectTaskReport report = (ProjectTaskReport) getTaskReport();
                logger.debug("[{}][{}] Completed in {} ms with totalHits={}",
                        getJobId(),
                        getTaskType(),
                        report.getDurationMillis(),
                        report.getTotalHits());
            }
        };
    }

    @Override
    public ProjectTaskReport getTimedOutReport(){
        // Narrowing cast that relies on the report being the one newTimedOutReport builds.
        return (ProjectTaskReport) super.getTimedOutReport();
    }

    @Override
    protected TimedOutReport newTimedOutReport() {
        return new ProjectTaskReport();
    }

    @Override
    protected TaskReport createTaskReport() {
        // The task report is built the same way as the timed-out report, so both are
        // ProjectTaskReport instances.
        return newTimedOutReport();
    }

    @Override
    protected TaskRunner newRunner() {
        return newCancellableRunner();
    }

    @Override
    public TaskReport getTaskReport() {
        return getTimedOutReport();
    }

    /**
     * Executes projections for a single leaf
     */
    class ProjectWorker implements Runnable {
        private final String jobId;
        private final String taskType;
        /**
         * Assigned in initialize, on the thread that runs the worker, and chosen by projectScore.
         */
        private CollectorFactory leafCollectorProvider;
        private LeafConsumer projector;
        private final org.elasticsearch.action.search.a fieldDataProvider;
        private final boolean projectScore;

        private final LeafReaderContext leafContext;
        private final Weight weight;
        private final TupleCollectorManager collectorManager;
        /**
         * This worker's own collector, taken from the shared manager in initialize; null if run
         * stopped before that point.
         */
        private TupleCollector collector;
        private final ProjectTaskReport.WorkerReport report;
        private final CancellationState taskStatus;
        private final SearchContext searchContext;
        private final ThreadPool threadPool;
        private final Logger logger;

        /**
         * Creates a worker instance
         *
         * @param jobId ID of the job this task is part of
         * @param type type of this task
         * @param leafReaderContext leaf
         * @param weight query weight
         * @param collectorManager tuple collector manager
         * @param report worker report to update
         * @param taskStatus cancellation provider
         * @param searchContext enclosing search context
         * @param threadPool thread pool
         * @param logger logger instance to use
         * @param fieldDataProvider for projecting script fields
         * @param projectScore whether we need to read the score
         */
        ProjectWorker(String jobId,
                      String type,
                      LeafReaderContext leafReaderContext,
                      Weight weight,
                      TupleCollectorManager collectorManager,
                      ProjectTaskReport.WorkerReport report,
                      CancellationState taskStatus,
                      SearchContext searchContext,
                      ThreadPool threadPool,
                      Logger logger,
                      org.elasticsearch.action.search.a fieldDataProvider,
                      boolean projectScore) {
            this.projectScore = projectScore;
            this.fieldDataProvider = fieldDataProvider;
            this.jobId = jobId;
            this.taskType = type;
            this.leafContext = leafReaderContext;
            this.weight = weight;
            this.collectorManager = collectorManager;
            this.report = report;
            this.taskStatus = taskStatus;
            this.searchContext = searchContext;
            this.threadPool = threadPool;
            // The given logger serves only as the parent name of a '-worker' child logger.
            this.logger = Loggers.getLogger(logger, "-worker");
        }

        @Override
        public void run(){
            try {
                // A worker whose task is already stopping does nothing, leaving its WorkerReport
                // at zero and its collector null.
                if (! taskStatus.shouldStop()) {
                    report.markStart();
                    initialize();
                    collectLeaf();
                    finishReport();
                    report.markStop();
                }
            } catch (Throwable t){
                // Any failure, checked or not, leaves run as TaskException carrying job and task
                // type.
                throw new TaskException(jobId, taskType,
                        "Unexpected error during execution of search project task worker", t);
            } finally {
                // Runs on every path, including skipped and failed runs, so a collector taken from
                // the manager is closed whenever one was taken.
                releaseCollector();
            }
        }

        void initialize() {
            collector = collectorManager.getTupleCollector();
            // The score-capable factory, which also needs the buffer allocator, is used when
            // scores are projected; otherwise the bit-set-based factory is used.
            if (projectScore) {
                leafCollectorProvider = new ScoreCollectorFactory(weight, report, getBufferAllocator());
            } else {
                leafCollectorProvider = new BitSetCollectorFactory(weight, report);
            }

            projector = new ProjectionLeafCollector(leafContext,
                    collector,
                    searchContext,
                    report,
                    taskStatus,
                    fieldDataProvider,
                    projectedFields, shardId);

            // Recorded so the per-worker entry of the report shows which pool thread handled the
            // leaf.
            report.setThreadId(Thread.currentThread().getId());
        }

        /**
         * Process a leaf
         *
         * @throws IOException in case of I/O errors
        */
        void collectLeaf() throws IOException {
            // Collector for this leaf built from the shared Weight; closed in finally even if
            // projection throws.
            ResultCollector leafCollector = leafCollectorProvider.createCollector(leafContext);
            try {
                /* project the matching docs of the leaf */
                projector.consume(leafCollector);
            } finally {
                leafCollector.close();
            }
        }

        void finishReport() {
            // finish runs only when no cancellation was requested; the counts below are recorded
            // either way, so a cancelled worker still reports what it sent.
            if (! taskStatus.isCancelRequested()) {
                collector.finish();
            }
        
            // The collector's packet count becomes the worker's tuples out count and its uploaded
            // bytes the output size; ProjectTaskReport sums these across workers.
            report.setTuplesOutCount(collector.getPacketCount());
            report.setTuplesOutSize(collector.getBytesUploaded());
        }

        void releaseCollector() {
            if (collector != null) {
                collector.close();
            }
        }
    }    
}
