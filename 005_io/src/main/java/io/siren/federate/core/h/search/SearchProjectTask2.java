/*
 * Runs a search on one shard and streams the projected values of every matching document into a
 * pipeline, with one worker per index segment. start builds the pipeline and records in the report
 * how many tuples the query's join inputs bring to this shard. The cancellable runner then creates
 * one Weight and submits a SearchWorker per leaf to the worker executor. It waits for all of them
 * and flushes the pipeline root unless the task has been told to stop. Each worker picks a score
 * or bitset collector, collects its leaf and hands the hits to a LeafCollectionTask for
 * projection. The pipeline is shared by all workers and its root is closed in close, before the
 * base class closes.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.collector.BitSetCollectorFactory;
import io.siren.federate.core.collector.CollectorFactory;
import io.siren.federate.core.collector.ResultCollector;
import io.siren.federate.core.collector.ScoreCollectorFactory;
import io.siren.federate.core.h.search.terms.LeafCollectionTask;
import io.siren.federate.core.h.search.terms.LeafConsumer;
import io.siren.federate.core.h.task.Pipeline;
import io.siren.federate.core.h.task.TaskExecutionContext;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.CancellableTask2;
import io.siren.federate.core.task2.ShardTaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;
import io.siren.federate.core.task2.TimeLimitedTask;
import io.siren.federate.core.task2.TimedOutReport;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.concurrent.FutureSubmitter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchProjectTask2 extends SearchProjectTaskBase {
    /**
     * Set through setProjectedFields; start passes it to Pipeline.create and every worker reads
     * it, so it has to be in place before start runs.
     */
    ProjectField[] projectedFields;
    /**
     * Built in start and null until then; close checks for null, so closing a task that never
     * started does not touch it.
     */
    Pipeline.PipelineStage pipeline;

    public SearchProjectTask2(String jobId) {
        super(jobId);
    }

    public void setProjectedFields(ProjectField[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    @Override
    public void start(ShardTaskContext taskContext) {

        super.start(taskContext);
        TaskExecutionContext taskExecutionContext = new TaskExecutionContext(getJobId(), shardId.toString(), getOutputBlock(),
                getCancellationChecker());
        this.pipeline = Pipeline.create(taskContext, taskExecutionContext, getSearchWrapper(),
                getDataUploadService(), getScoreSource().getSource(), projectedFields);

        // These counts only feed the report's input figures; the search below does not use them.
        TupleCounter tuplesInputCounter = new TupleCounter(shardId, getDataStagingService(), getJobId());
        tuplesInputCounter.collect(query);

        getTimedOutReport().setTuplesInCount(tuplesInputCounter.getTupleCount());
        getTimedOutReport().setTuplesInSize(tuplesInputCounter.getTupleSize());
    }

    @Override
    protected CancellableTask2<ShardTaskContext>.CancellableRunner<ProjectTaskReport> newCancellableRunner() {
        // The runner reports into the same ProjectTaskReport that getTimedOutReport returns, so
        // the per-worker reports created in submitWorkers all end up there.
        return new CancellableRunner<ProjectTaskReport>(getTimedOutReport(), getWorkerExecutor()) {
            @Override
            protected void prepare() { /* nothing to do */ }

            @Override
            protected void doWork() {
                final CancellableTask2.CancellationState taskStatus = getCancellationChecker();
                final ProjectTaskReport report = getTimedOutReport();

                logger.debug("[{}][{}] Start execution of task", getJobId(), getType());
                try {
                    CompletableFuture<Void>[] completableFutures = submitWorkers();
                    // allOf completes once every worker has finished, whether normally or with an
                    // error.
                    CompletableFuture<Void> allOf = CompletableFuture.allOf(completableFutures);

                    // The flush runs after all workers end, even if one of them failed, and the
                    // returned future still completes with the workers' error, so join rethrows it
                    // wrapped in a CompletionException. No final flush happens once the task
                    // should stop.
                    CompletableFuture<Void> flush = allOf.whenCompleteAsync((aVoid, error) -> {
                        if (!taskStatus.shouldStop()) {
                            pipeline.getRoot().flush();
                        }
                    }, getThreadPool().executor(ThreadPool.Names.SAME));

                    flush.join(); // do we still need to check for exceptions?
                } catch (Throwable t) {
                    // Unwrapping the completion wrapper lets a TaskException, such as one thrown
                    // by a SearchWorker, pass through as it is; any other error is wrapped with
                    // the job id and type.
                    Throwable t1 = ExceptionUtil.unwrapCompletion(t);
                    if (t1 instanceof TaskException) {
                        throw ((TaskException) t1);
                    } else {
                        throw new TaskException(getJobId(), getType(), "Could not search and project", t1);
                    }
                } finally {
                    // Runs on success and on failure alike, so a cancel request always leaves the
                    // report marked as timed out.
                    if (taskStatus.isCancelRequested()) {
                        report.setTimedOut(true);
                    }
                    logger.debug("[{}][{}] Collected {} tuples", getJobId(), getType(), report.getTuplesOutCount());
                }
            }

            private CompletableFuture<Void>[] submitWorkers() throws IOException {
                // scores are collected as soon as one projected field needs them, otherwise bitsets are used
                boolean projectScore = Arrays.stream(projectedFields).anyMatch(ProjectField::isCollection);

                FieldUsageStatsPatch.enableUsageConcurrency(searchContext.searcher().getDirectoryReader());
                // One Weight for the rewritten query is shared by all workers; scores are computed
                // only when projectScore is true, and the boost is 1.
                Weight weight = searchContext.searcher().createWeight(searchContext.rewrittenQuery(),
                        projectScore? ScoreMode.COMPLETE : ScoreMode.COMPLETE_NO_SCORES, 1f);

                final org.elasticsearch.action.search.d queryShardContext =
                        (org.elasticsearch.action.search.d) searchContext.getSearchExecutionContext();
                // Each leaf is one segment, so an index with 3 segments yields 3 workers and 3
                // futures; with no segments the array is empty and allOf completes at once.
                final List<LeafReaderContext> leaves = searchContext.searcher().getIndexReader().leaves();
                final CompletableFuture<Void>[] completableFutures = new CompletableFuture[leaves.size()];

                for (int i = 0; i < leaves.size(); i++) {
                    final LeafReaderContext leafReaderContext = leaves.get(i);
                    // Each worker gets its own worker report and its own fieldDataProvider
                    // argument, but shares the weight, pipeline and search context with the
                    // others.
                    final SearchWorker worker = new SearchWorker(
                            getJobId(),
                            getType(),
                            leafReaderContext,
                            weight,
                            pipeline,
                            report.newWorkerReport(),
                            getCancellationChecker(),
                            searchContext,
                            queryShardContext.a(getJobId(), projectedFields, getScriptFields()),
                            projectScore
                    );

                    // The worker runs on the worker executor and the loop does not wait for it;
                    // waiting happens through the returned futures.
                    completableFutures[i] = FutureSubmitter.submit(
                            SearchProjectTask2.this,
                            worker,
                            getWorkerExecutor());
                }
                return completableFutures;
            }
        };
    }

    @Override
    public void close() {
        // The finally block makes sure the base class closes even if closing the pipeline root
        // throws.
        try {
            if (pipeline != null) {
                pipeline.getRoot().close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected TimeLimitedTask<ShardTaskContext>.TimeLimitedListener newListener(TaskReport taskReport) {
        // The cast holds because newTaskReport always builds a ProjectTaskReport.
        return new TimeLimitedListener((TimedOutReport)taskReport) {
            @Override
            public void onTaskCompleted() {
                super.onTaskCompleted();
                ProjectTaskReport report = (ProjectTaskReport)getReport();
                logger.debug("[{}][{}] Completed in {} ms with totalHits={}", getJobId(), getType(),
                        report.getDurationMillis(), report.getTotalHits());
            }
        };
    }

    @Override
    public ProjectTaskReport getTimedOutReport() {
        return (ProjectTaskReport) super.getTimedOutReport();
    }

    @Override
    protected TimedOutReport newTimedOutReport() {
        return new ProjectTaskReport();
    }

    /**
     * Delegating to newTimedOutReport keeps every report of this task a ProjectTaskReport, which
     * the casts in getTimedOutReport and the listener depend on.
     */
    @Override
    protected TaskReport newTaskReport() {
        return newTimedOutReport();
    }

    @Override
    protected TaskRunner newRunner() {
        return newCancellableRunner();
    }

    @Override
    public TaskReport getTaskReport() {
        // Returns the same object as getTimedOutReport.
        return getTimedOutReport();
    }

    /**
     * Collects and projects the hits of a single segment, running once per leaf on a worker
     * thread.
     */
    class SearchWorker implements Runnable {

        private final String jobId;
        private final String type;
        /**
         * Set in prepareCollectors rather than in the constructor, so prepareCollectors has to run
         * before collectLeaf.
         */
        private CollectorFactory collectorFactory;
        private LeafConsumer leafConsumer;
        private final LeafReaderContext leafContext;
        private final Weight weight;
        private final Pipeline.PipelineStage pipeline;
        private final ProjectTaskReport.WorkerReport report;
        private final CancellationState taskStatus;
        private final SearchContext searchContext;
        private final org.elasticsearch.action.search.a fieldDataProvider;
        private final boolean projectScore;

        SearchWorker(String jobId,
                     String type,
                     LeafReaderContext leafContext,
                     Weight weight,
                     Pipeline.PipelineStage pipeline,
                     ProjectTaskReport.WorkerReport report,
                     CancellableTask2.CancellationState taskStatus,
                     SearchContext searchContext,
                     org.elasticsearch.action.search.a fieldDataProvider,
                     boolean projectScore) {
            this.projectScore = projectScore;
            this.fieldDataProvider = fieldDataProvider;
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
                // A worker that starts after a stop does nothing and leaves its report without
                // start or stop marks.
                if (!taskStatus.shouldStop()) {
                    this.report.markStart();

                    prepareCollectors();
                    collectLeaf();

                    this.report.markStop();
                }
            } catch (Throwable t) {
                // Every failure, IOException included, becomes a TaskException, which the runner
                // later rethrows unchanged.
                throw new TaskException(jobId, type, "Unexpected error during execution of search project task worker", t);
            }
        }

        void prepareCollectors() {
            // The choice follows projectScore, so the collector always matches the ScoreMode the
            // shared Weight was created with.
            if(projectScore) {
                this.collectorFactory = new ScoreCollectorFactory(this.weight, this.report, getScoreSource());
            } else {
                this.collectorFactory = new BitSetCollectorFactory(this.weight, this.report);
            }

            this.leafConsumer = new LeafCollectionTask(leafContext, pipeline, searchContext, report,
                    fieldDataProvider, projectedFields, shardId); // this is for projection

            // Records the worker thread, because prepareCollectors is called from run on that
            // thread.
            this.report.setThreadId(Thread.currentThread().getId());
        }
        void collectLeaf() throws IOException {
            ResultCollector leafCollector = collectorFactory.createCollector(leafContext);

            // The finally block closes the leaf collector even when projection fails.
            try {
                leafConsumer.consume(leafCollector);
            } finally {
                leafCollector.close();
            }

        }
    }
}
