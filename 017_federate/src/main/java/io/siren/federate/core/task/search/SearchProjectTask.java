/*
 * Runs the task's query on one shard and streams the projected fields of matching documents into a
 * tap pipeline, with one worker per index segment. `open` builds the pipeline and records, in the
 * report, how many staged tuples the query's join inputs bring in. `execute` creates one `Weight`,
 * submits a `ProjectWorker` per leaf to the worker executor, waits for all of them, and then
 * completes the tap unless the task was stopped. Each worker has its own sub-report, collector and
 * `TapCollector`, but all share the pipeline factory and the search context. `close` closes the
 * tap before the parent releases the search context.
 */
package io.siren.federate.core.task.search;

import io.siren.federate.core.common.ExceptionUtils;
import io.siren.federate.core.common.concurrent.TaskFutures;
import io.siren.federate.core.planner.physical.ProjectedField;
import io.siren.federate.core.search.query.FederateQueryShardContext;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.ReportingTask;
import io.siren.federate.core.task.ShardTaskReport;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.TaskExecutionException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunnable;
import io.siren.federate.core.task.search.collect.NonScoringProjectCollector;
import io.siren.federate.core.task.search.collect.ProjectCollector;
import io.siren.federate.core.task.search.collect.ProjectLeafCollector;
import io.siren.federate.core.task.search.collect.ScoringProjectCollector;
import io.siren.federate.core.task.tap.collect.TapCollector;
import io.siren.federate.core.task.tap.collect.TapTask;
import io.siren.federate.core.task.tap.TapPipeline;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.search.internal.SearchContext;

public class SearchProjectTask extends AbstractShardSearchTask {
    ProjectedField[] projectedFields;
    TapPipeline.TapPipelineFactory pipeline;

    public SearchProjectTask(String jobId) {
        super(jobId);
    }

    public void setProjectedFields(ProjectedField[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    @Override
    public void open(TaskContext context) {
        // Must run first: it creates `searchContext`, `logger` and the shard task that the rest of
        // this method and the workers use.
        super.open(context);

        // `getFirstInput` requires at least one input for this task.
        TaskExecutionContext taskExecutionContext = new TaskExecutionContext(getJobId(),
                shardId.toString(),
                getFirstInput(),
                getStatus());

        pipeline = TapPipeline.create(
                context,
                taskExecutionContext,
                getOutputs(),
                getPlan(),
                getRequest().getOptions());

        TupleCounter tuplesInputCounter = new TupleCounter(
                shardId,
                getDataStagingService(),
                getJobId());
        // The counter walks only the query builder tree and reads staged data; it does not touch
        // the search context.
        tuplesInputCounter.visitQuery(query);

        getReport().setInputTupleCount(tuplesInputCounter.getTupleCount());
        getReport().setInputTupleSize(tuplesInputCounter.getTupleSize());

    }

    @Override
    protected TaskRunnable createRunnable() {
        return createExecutor();
    }

    @Override
    protected AbstractTask<TaskContext>.Runner<TaskReports> createExecutor() {
        return new Runner<TaskReports>(getReport(), getWorkerExecutor()) {

            @Override
            protected void prepare() {
            }

            @Override
            protected void execute() {
                AbstractTask.Status taskStatus = SearchProjectTask.this.getStatus();
                TaskReports report = SearchProjectTask.this.getReport();
                logger.debug("[{}][{}] Start execution of task", SearchProjectTask.this.getJobId(),
                        SearchProjectTask.this.getType());
                try {
                    CompletableFuture<Void>[] completableFutures = createFutures();

                    CompletableFuture<Void> allOf = CompletableFuture.allOf(completableFutures);
                    // The callback runs whether or not any worker failed. If a worker failed, this
                    // stage completes exceptionally with that error after the tap is completed, so
                    // `join` still throws.
                    CompletableFuture<Void> flush = allOf.whenCompleteAsync((aVoid, error) -> {
                        // Flush the pipeline unless the task was stopped
                        if (!taskStatus.isStopped()) {
                            pipeline.getTap().complete();
                        }
                    }, SearchProjectTask.this.getThreadPool().executor("same"));
                    // Blocks the runner until every leaf and the flush are done; failures arrive
                    // wrapped, so they are unwrapped below.
                    flush.join();
                } catch (Throwable t) {
                    // A `TaskExecutionException` from a worker is rethrown as is to keep its
                    // message; any other error is wrapped with this task's job id and type.
                    Throwable t1 = ExceptionUtils.unwrap(t);
                    if (t1 instanceof TaskExecutionException) {
                        throw (TaskExecutionException) t1;
                    } else {
                        throw new TaskExecutionException(SearchProjectTask.this.getJobId(),
                                SearchProjectTask.this.getType(), "Could not search and project", t1);
                    }
                } finally {
                    // Runs on success and on failure, so a cancelled task is always flagged in its
                    // report.
                    if (taskStatus.isCancelled()) {
                        report.setCancelled(true);
                    }
                    logger.debug("[{}][{}] Collected {} data elements", SearchProjectTask.this.getJobId(),
                            SearchProjectTask.this.getType(), report.getCollectedCount());
                }

            }

            private CompletableFuture<Void>[] createFutures() throws IOException {
                // Scoring is requested only when some projected field is the score. For example,
                // fields [id, score] give `COMPLETE`, and [id] gives `COMPLETE_NO_SCORES`, which
                // lets Lucene skip computing scores.
                boolean projectScore = Arrays.stream(projectedFields).anyMatch(ProjectedField::isScore);
                // Built once from the rewritten query with a boost of 1 and shared by all leaf
                // workers.
                Weight weight = searchContext.searcher().createWeight(
                        searchContext.rewrittenQuery(),
                        projectScore ? ScoreMode.COMPLETE : ScoreMode.COMPLETE_NO_SCORES, 1);

                final FederateQueryShardContext queryShardContext =
                        (FederateQueryShardContext) searchContext.getSearchExecutionContext();

                List<LeafReaderContext> leaves = searchContext.searcher().getIndexReader().leaves();
                // One future per segment. With zero leaves the array is empty, `allOf` completes
                // at once, and the tap is still completed.
                final CompletableFuture<Void>[] completableFutures = new CompletableFuture[leaves.size()];
                for (int i = 0; i < leaves.size(); i++) {
                    LeafReaderContext ctx = leaves.get(i);
                    ProjectWorker worker = new ProjectWorker(SearchProjectTask.this.getJobId(),
                            SearchProjectTask.this.getType(),
                            ctx,
                            weight,
                            pipeline,
                            ((TaskReports) report).newReport(),
                            SearchProjectTask.this.getStatus(),
                            searchContext,
                            projectScore);
                    completableFutures[i] = TaskFutures.runAsync(SearchProjectTask.this, worker,
                            SearchProjectTask.this.getWorkerExecutor());
                }
                return completableFutures;
            }
        };
    }

    class ProjectWorker implements Runnable {
        private final String jobId;
        private final String type;
        private ProjectCollector collector;
        private final TaskReports.Report report;
        private final AbstractTask.Status taskStatus;
        private final SearchContext searchContext;
        /**
         * Set when the worker is constructed, so the queue time recorded in `run` is the delay
         * between submission and execution.
         */
        private final long startTime = System.currentTimeMillis();
        private TapTask projector;
        private final TapPipeline.TapPipelineFactory pipeline;
        private final LeafReaderContext leafContext;
        private final Weight weight;
        private final boolean projectScore;

        ProjectWorker(String jobId,
                      String type,
                      LeafReaderContext leafContext,
                      Weight weight,
                      TapPipeline.TapPipelineFactory pipeline,
                      TaskReports.Report report,
                      AbstractTask.Status taskStatus,
                      SearchContext searchContext,
                      boolean projectScore) {
            this.projectScore = projectScore;
            this.jobId = jobId;
            this.type = type;
            this.leafContext = leafContext;
            this.weight = weight;
            this.pipeline = pipeline;
            this.report = report;
            this.taskStatus = taskStatus;
            this.searchContext = searchContext;
        }

        @Override
        public void run() {
            try {
                report.setQueueTime(System.currentTimeMillis() - startTime);
                // A stopped task skips all work but still records queue time. `report.stop` is not
                // reached if collection throws.
                if (!taskStatus.isStopped()) {
                    report.start();
                    createCollectors();
                    executeLeaf();
                    report.stop();
                }
            } catch (Throwable t) {
                // The wrapped error fails this worker's future and reaches `execute` through
                // `join`.
                throw new TaskExecutionException(jobId, type,
                        "Unexpected error during execution of search project task worker", t);
            }
        }

        void createCollectors() {
            // Only the scoring collector receives the request, alongside the shared weight and
            // report.
            if (projectScore) {
                collector = new ScoringProjectCollector(weight, report, getRequest());
            } else {
                collector = new NonScoringProjectCollector(weight, report);
            }
            projector = new TapCollector(
                    leafContext,
                    pipeline,
                    searchContext,
                    report,
                    projectedFields);
            report.setThreadId(Thread.currentThread().getId());
        }

        void executeLeaf() throws IOException {
            ProjectLeafCollector leafCollector = collector.getLeafCollector(leafContext);
            try {
                projector.project(leafCollector);
            } finally {
                // Runs in `finally` so the leaf collector is finished even when projection throws.
                leafCollector.finish();
            }
        }
    }

    @Override
    protected TaskReport createReport() {
        return createShardReport();
    }

    @Override
    protected ReportingTask<TaskContext>.Result createResult(TaskReport taskReport) {
        return new Result((ShardTaskReport) taskReport) {
        };
    }

    public TaskReports getReport() {
        // The cast holds because `createShardReport` always returns a `TaskReports`.
        return (TaskReports) super.getShardReport();
    }

    @Override
    public void close() {
        try {
            // `pipeline` is still null if `open` failed before creating it.
            if (pipeline != null) {
                pipeline.getTap().close();
            }
        } finally {
            // The parent `close` then closes the search context, after the tap has been closed.
            super.close();
        }
    }

    @Override
    protected ShardTaskReport createShardReport() {
        return new TaskReports();
    }

    @Override
    public ShardTaskReport getShardReport() {
        return getReport();
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }

}
