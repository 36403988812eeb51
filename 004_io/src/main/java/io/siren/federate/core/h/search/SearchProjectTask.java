/*
 * Runs a search over one shard and projects chosen fields of every hit into tuples, using one
 * ProjectWorker per index segment (leaf) on the task executor. setProjectedFields must come before
 * prepare, which builds the shared TupleCollectorManager from those fields and records input tuple
 * counts. execute then builds one Lucene Weight, submits the workers, waits for all of them and
 * stops the collector manager unless the task was cancelled or failed. Each worker takes its own
 * TupleCollector from the manager and its own WorkerReport from the SearchReport, which sums the
 * per-worker figures.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.util.Exceptions;
import io.siren.federate.core.util.concurrent.Submitter;
import io.siren.federate.core.task.ExecutionReport;
import io.siren.federate.core.task.ExecutionStage;
import io.siren.federate.core.task.SearchTaskException;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskStatus;
import io.siren.federate.core.io.collector.CollectorManagerException;
import io.siren.federate.core.io.collector.TupleCollector;
import io.siren.federate.core.io.collector.TupleCollectorManager;
import io.siren.federate.core.io.collector.TupleCollectorManagerFactory;
import io.siren.federate.core.planner.rel.FieldAccessor;
import io.siren.federate.core.search.collector.BitSetLeafFactory;
import io.siren.federate.core.search.collector.LeafCollectorFactory;
import io.siren.federate.core.search.collector.ScoreLeafFactory;
import io.siren.federate.core.search.shard.term.LeafProcessor;
import io.siren.federate.core.search.shard.term.ProjectingLeafCollector;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.action.search.FieldDataLookup;
import org.elasticsearch.action.search.CachingSearchExecutionContext;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.Index;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchProjectTask extends AbstractShardSearchTask {
    /**
     * Fields to project into each tuple; they also decide whether scores are computed (see
     * startWorkers). Must be set before prepare.
     */
    FieldAccessor[] projectedFields;
    /**
     * Shared by all workers; created in prepare and closed in close, so it is null until prepare
     * runs.
     */
    TupleCollectorManager collector;

    public SearchProjectTask(String jobId) {
        super(jobId);
    }

    public void setProjectedFields(FieldAccessor[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    @Override
    public void prepare(TaskContext taskContext) {
        super.prepare(taskContext);
        // The collector must exist before execute, since every worker pulls its TupleCollector
        // from it.
        this.collector = createCollector(taskContext);

        // Counts the input tuples for the task's query so the report carries tuples-in figures
        // before any worker starts.
        final TupleQueryHandler tuplesInputCounter = new TupleQueryHandler(shardId, getDataStagingService(), getJobId());
        tuplesInputCounter.setQuery(query);
        getSearchReport().setTuplesInCount(tuplesInputCounter.getTupleCount());
        getSearchReport().setTuplesInSize(tuplesInputCounter.getTotalTupleCount());
    }

    private TupleCollectorManager createCollector(TaskContext taskContext) {
        TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext, getSettings());
        // The shard id's string form identifies the source of the collected tuples.
        String sourceId = shardId.toString();
        try {
            return tupleCollectorFactory.createCollectorManager(
                    getTaskHandle(),
                    this.projectedFields,
                    this.getJobId(),
                    this.getDataInput(),
                    sourceId,
                    this.getScoreWrapper());
        } catch (CollectorManagerException e) {
            // A checked CollectorManagerException becomes an unchecked SearchTaskException, so
            // prepare fails with the job id and task type attached.
            throw new SearchTaskException(getJobId(), getType(), e);
        }
    }

    @Override
    protected TaskStatus<TaskContext>.WorkerStage<SearchReport> createWorkerStage() {
        return new WorkerStage<SearchReport>(getSearchReport(), getExecutor()) {
            @Override
            protected void onStart() {
            }

            @Override
            protected void execute() {
                final TaskStatus<TaskContext>.Progress taskStatus = getTaskStatus();
                final SearchReport report = getSearchReport();

                logger.debug("[{}][{}] Start execution of task", getJobId(), getType());

                try {
                    searchContext.accessed(-1);

                    // One future per leaf; the futures complete independently on the executor.
                    final CompletableFuture<Void>[] completableFutures = startWorkers();

                    final var allOf = CompletableFuture.allOf(completableFutures);

                    // Runs after every worker future has finished, whether it succeeded or not;
                    // stop is skipped when the task was cancelled or failed. With zero leaves
                    // allOf is already complete and stop runs at once.
                    var flush = allOf.whenCompleteAsync((aVoid, error) -> {
                        if (!taskStatus.isCancelled() && !taskStatus.isFailed()) {
                            collector.stop();
                        }
                    }, getExecutor());

                    // Blocks until the stop step has run; if any worker failed, join throws and
                    // the error is handled below.
                    flush.join();
                } catch (Throwable t) {
                    // A SearchTaskException found after unwrapping is rethrown as is, keeping its
                    // message; anything else is wrapped with a generic message.
                    final Throwable t1 = Exceptions.unwrap(t);
                    if (t1 instanceof SearchTaskException) {
                        throw (SearchTaskException) t1;
                    }
                    throw new SearchTaskException(getJobId(), getType(), "Could not search and project", t1);
                } finally {
                    // Runs on success and failure alike, so a cancelled task is always marked
                    // cancelled in its report.
                    if (taskStatus.isCancelled()) {
                        collector.start();
                        report.setCancelled(true);
                    }
                    logger.debug("[{}][{}] Collected {} tuples",
                            getJobId(), getType(), report.getTuplesOutCount());
                }
            }

            private CompletableFuture<Void>[] startWorkers() throws IOException {
                // Scores are computed only if some projected field asks for them;
                // COMPLETE_NO_SCORES lets Lucene skip scoring otherwise. The weight is built once,
                // with a boost of 1, and shared by all leaves.
                final boolean projectScore = Arrays.stream(projectedFields).anyMatch(FieldAccessor::isScore);
                final Weight weight = searchContext.searcher().createWeight(
                        searchContext.query(),
                        projectScore ? ScoreMode.COMPLETE : ScoreMode.COMPLETE_NO_SCORES,
                        1);

                final CachingSearchExecutionContext queryJoinShardContext = (CachingSearchExecutionContext) searchContext.getQueryShardContext();
                final int shardHash = queryJoinShardContext.a_4();
                final Index index = searchContext.getQueryShardContext().index();
                // One tuples lookup, keyed by the shard hash, index and input data ids, is shared
                // by all workers.
                var tuplesFieldData = new FieldDataLookup.TuplesFieldDataLookup(getDataStagingService(), getJobId(), shardHash, index, getInputDataIds());

                final List<LeafReaderContext> leaves = searchContext.searcher().getIndexReader().leaves();
                // One future slot per segment; an index with no segments yields an empty array.
                final CompletableFuture<Void>[] completableFutures = new CompletableFuture[leaves.size()];
                for (int i = 0; i < leaves.size(); ++i) {
                    // Built anew for each leaf, unlike the shared tuples lookup, so no two workers
                    // share this object.
                    final FieldDataLookup.ScriptFieldDataLookup scriptFieldData = new FieldDataLookup.ScriptFieldDataLookup(projectedFields, searchService.getQueryCache(), index, queryJoinShardContext.a_8());
                    final LeafReaderContext leafReaderContext = leaves.get(i);
                    // each leaf gets its own worker and worker report
                    final ProjectWorker worker = new ProjectWorker(
                            getJobId(), getType(),
                            leafReaderContext,
                            weight,
                            collector,
                            ((SearchReport) report).startWorkerReport(),
                            getTaskStatus(),
                            searchContext,
                            getThreadPool(),
                            logger,
                            new FieldDataLookup(tuplesFieldData, scriptFieldData), projectScore);
                    // Slot i holds the future for leaf i.
                    completableFutures[i] = Submitter.submit(SearchProjectTask.this, worker, getExecutor());
                }
                return completableFutures;
            }
        };
    }

    /**
     * The null check covers a task closed before prepare; super.close sits in finally so the
     * parent's cleanup still runs if closing the collector manager throws.
     */
    @Override
    public void close() {
        try {
            if (this.collector != null) {
                this.collector.close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected Callback createCallback(TaskReport taskReport) {
        return new Callback((ExecutionReport) taskReport) {
            @Override
            public void onComplete() {
                super.onComplete();
                final SearchReport report = (SearchReport) this.getReport();
                // totalHits is the sum over all worker reports.
                logger.debug("[{}][{}] Completed in {} ms with totalHits={}",
                        getJobId(), getType(), report.getTookMillis(), report.getTotalHits());
            }
        };
    }

    /**
     * Uses super.getReport because getReport is overridden below to call this method; calling it
     * here would recurse.
     */
    public SearchReport getSearchReport() {
        return (SearchReport) super.getReport();
    }

    @Override
    protected ExecutionReport createSearchReport() {
        return new SearchReport();
    }

    @Override
    public ExecutionReport getReport() {
        return getSearchReport();
    }

    @Override
    protected TaskReport createReport() {
        // Both report factories yield a SearchReport, so the casts in getSearchReport and the
        // callback hold.
        return createSearchReport();
    }

    @Override
    protected ExecutionStage createWorker() {
        return createWorkerStage();
    }

    @Override
    public TaskReport getTaskReport() {
        return getSearchReport();
    }

    /**
     * Processes one leaf: opens a tuple collector, collects matching documents through a leaf
     * collector built from the shared weight, projects them into tuples and records timing and
     * counts in its own WorkerReport. The steps run in the order openCollector, collectLeaf,
     * finish; callback, leafCollectorFactory and tupleCollector are set only in openCollector.
     */
    class ProjectWorker implements Runnable {

        private final String jobId;
        private final String type;
        private LeafCollectorFactory callback;
        private LeafProcessor leafCollectorFactory;
        private final LeafReaderContext leafReaderContext;
        private final Weight weight;
        private final TupleCollectorManager collectorManager;
        private TupleCollector tupleCollector;
        private final SearchReport.WorkerReport report;
        private final TaskStatus<TaskContext>.Progress taskStatus;
        private final SearchContext searchContext;
        private final ThreadPool threadPool;
        private final Logger logger;
        private final FieldDataLookup fieldDataLookup;
        private final boolean projectScore;

        ProjectWorker(String jobId,
                      String type,
                      final LeafReaderContext leafReaderContext,
                      final Weight weight,
                      final TupleCollectorManager collectorManager,
                      final SearchReport.WorkerReport report,
                      final TaskStatus<TaskContext>.Progress taskStatus,
                      final SearchContext searchContext,
                      final ThreadPool threadPool,
                      final Logger logger,
                      final FieldDataLookup fieldDataLookup,
                      final boolean projectScore) {
            this.projectScore = projectScore;
            this.fieldDataLookup = fieldDataLookup;
            this.jobId = jobId;
            this.type = type;
            this.leafReaderContext = leafReaderContext;
            this.weight = weight;
            this.collectorManager = collectorManager;
            this.report = report;
            this.taskStatus = taskStatus;
            this.searchContext = searchContext;
            this.threadPool = threadPool;
            // Derives a child logger with a "-worker" suffix from the task's logger.
            this.logger = Loggers.getLogger(logger, "-worker");
        }

        @Override
        public void run() {
            try {
                // A stopped task skips all work; the finally still runs, and closeCollector copes
                // with a collector that was never opened.
                if (!taskStatus.isStopped()) {
                    report.markStart();
                    openCollector();
                    collectLeaf();
                    finish();
                    report.markStop();
                }
            } catch (final Throwable t) {
                // Any failure, checked or not, leaves run as a SearchTaskException carrying the
                // job id and type.
                throw new SearchTaskException(jobId, type,
                        "Unexpected error during execution of search project task worker", t);
            } finally {
                closeCollector();
            }
        }

        void openCollector() {
            // Each worker gets its own TupleCollector from the shared manager.
            tupleCollector = collectorManager.getCollector();
            // The leaf factory matches the score mode chosen for the weight: score-aware when a
            // score field is projected, bitset-based otherwise.
            if (projectScore) {
                this.callback = new ScoreLeafFactory(weight, report, getScoreWrapper());
            } else {
                this.callback = new BitSetLeafFactory(weight, report);
            }
            this.leafCollectorFactory = new ProjectingLeafCollector(
                    leafReaderContext,
                    tupleCollector,
                    searchContext,
                    report,
                    taskStatus,
                    fieldDataLookup,
                    projectedFields);
            // Records which thread ran this leaf, later reported as thread_id.
            report.setThreadId(Thread.currentThread().getId());
        }

        void collectLeaf() throws IOException {
            // Produces the leaf's collector of matching documents; it is closed in finally even if
            // processing throws.
            final var leafCollector = this.callback.collectLeaf(leafReaderContext);
            try {
                // Refreshes the search context's last-access time before and after the projection
                // step.
                searchContext.accessed(threadPool.relativeTimeInMillis());
                logger.debug("[{}][{}] Found {} hits", jobId, type, report.getTotalHits());

                leafCollectorFactory.process(leafCollector);

                searchContext.accessed(threadPool.relativeTimeInMillis());
                logger.debug("[{}][{}] Projected {} tuples", jobId, type, report.getTuplesOutCount());
            } finally {
                leafCollector.close();
            }
        }

        void finish() {
            if (!taskStatus.isCancelled()) {
                // Buffered tuples are flushed only when the task is not cancelled; the counts
                // below are recorded either way from whatever the collector holds.
                tupleCollector.flush();
            }

            report.setTuplesOutCount(tupleCollector.getTupleCount());
            report.setTuplesOutSize(tupleCollector.getTotalBytes());
        }

        void closeCollector() {
            if (tupleCollector != null) {
                // Null when run skipped its work or getCollector failed before returning a
                // collector.
                tupleCollector.close();
            }
        }
    }
}
