/*
 * Runs a query over one shard's search context and projects each hit into tuples, splitting the
 * work into one worker per Lucene index segment. Initialization builds the search context through
 * the parent, creates a tuple collector manager for the projected fields, and counts the input
 * tuples the query refers to for the report. On execution the workers run asynchronously on the
 * task's executor, each with its own tuple collector and worker report. Once all workers have
 * ended, the manager is finished unless the status is already completed or failed, and it is
 * committed only when the status is completed. Releasing closes the manager and then the search
 * context.
 */
package io.siren.federate.core.search;

import io.siren.federate.core.data.projection.Projection;
import io.siren.federate.core.input.TupleMetadata;
import io.siren.federate.core.data.tuple.upload.TupleCollector;
import io.siren.federate.core.upload.TupleCollectorException;
import io.siren.federate.core.upload.TupleCollectorManager;
import io.siren.federate.core.upload.TupleCollectorManagerFactory;
import io.siren.federate.core.task.BaseTaskReport;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.search.projector.DefaultLeafProjector;
import io.siren.federate.core.task.search.projector.LeafCollector;
import io.siren.federate.core.task.search.projector.LeafProjector;
import io.siren.federate.core.task.search.searcher.DefaultLeafSearcher;
import io.siren.federate.core.task.search.searcher.LeafSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Weight;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchProjectTask extends SearchTask {

  /**
   * Must be set before initialize, because the tuple schema for the collector manager is built
   * from these projections.
   */
  private Projection[] projectedFields;
  /**
   * Shared by every worker: each worker asks it for a collector of its own, while the task
   * finishes, commits and closes the manager itself.
   */
  TupleCollectorManager tupleCollector;

  public SearchProjectTask(final String jobId) {
    super(jobId);
  }

  public void setProjectedFields(final Projection[] projectedFields) {
    this.projectedFields = projectedFields;
  }

  @Override
  public void initialize(final TaskInitializationContext taskContext) {
    // The parent runs first so that the search context and logger exist before the collector
    // manager and the input count are built.
    super.initialize(taskContext);
    tupleCollector = createTupleCollector(taskContext);

    // Counts only the staged tuples reachable from this task's query; the totals fill the report's
    // input count and size.
    final TuplesInputCounter tuplesInputCounter = new TuplesInputCounter(shardId, getDataStagingService(), getJobId());
    tuplesInputCounter.collect(query);

    getSearchReport().setTuplesInCount(tuplesInputCounter.getTuplesCount());
    getSearchReport().setTuplesInSize(tuplesInputCounter.getTuplesSize());
  }

  private TupleCollectorManager createTupleCollector(final TaskInitializationContext taskContext) {
    final TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext, getPartitions());
    // The shard id's string form names this shard as the source of the tuples.
    final String sourceId = shardId.toString();
    final TupleMetadata tupleSchema = new TupleMetadata(projectedFields);
    try {
      return tupleCollectorFactory.createCollectorManager(
          getDataOutput(),
          tupleSchema,
          getJobId(),
          getDataInput(),
          sourceId,
          getSettings());
    } catch (final TupleCollectorException e) {
      // Collector creation errors become a TaskException that carries the job id and task name, so
      // initialize fails with that context.
      throw new TaskException(getJobId(), getName(), e);
    }
  }

  @Override
  protected Execution<SearchTaskReport> createTaskRunner() {
    return new Execution<SearchTaskReport>(getSearchReport(), getExecutor()) {

      @Override
      protected void prepare() {

      }

      @Override
      protected void execute() {
        // Captured here so that the flush callback and the finally block read the same status
        // object.
        final Status taskStatus = getStatus();
        final SearchTaskReport report = getSearchReport();

        logger.debug("[{}][{}] Start execution of task", getJobId(), getName());

        try {
          // Disable auto free context.
          // We want to keep the context alive across multiple workers
          searchContext.accessed(-1L);

          final List<CompletableFuture> completableFutures = createWorkers();

          // join all worker results
          final CompletableFuture allOf = CompletableFuture.allOf(
              completableFutures.toArray(new CompletableFuture[completableFutures.size()]));

          // on completion flush the collector
          final CompletableFuture flush = allOf.whenCompleteAsync(
              (o1, o2) -> {
                // whenCompleteAsync runs whether the workers succeeded or failed, so this guard
                // alone decides whether finish is called.
                if (!taskStatus.isCompleted() && !taskStatus.isFailed()) {
                  tupleCollector.finish();
                }
              },
              getExecutor());
          // join rethrows any worker failure wrapped in a CompletionException, because the flush
          // stage completes with the same outcome as allOf.
          flush.join();
        } catch (Throwable e) {
          // Unwrapping lets a worker's TaskException reach the caller unchanged instead of being
          // wrapped a second time below.
          if (e instanceof CompletionException)
            e = e.getCause();

          if (e instanceof TaskException)
            throw (TaskException) e;

          throw new TaskException(
              getJobId(),
              getName(),
              "Could not search and project",
              e);
        } finally {
          // Runs whether or not execution threw; committing and the completed flag depend only on
          // the shared status.
          if (taskStatus.isCompleted()) {
            tupleCollector.commit();
            report.setCompleted(true);
          }

          // The tuple count logged here is summed over all worker reports at this moment.
          logger.debug("[{}][{}] Collected {} tuples", getJobId(), getName(), report.getTuplesOutCount());
        }
      }

      // Builds one worker per segment (leaf) of the shard's index reader. A reader with no
      // segments yields an empty list, and allOf over no futures completes at once.
      private List<CompletableFuture> createWorkers() throws IOException {
        final List<CompletableFuture> completableFutures = new ArrayList<>();
        // This is going to be the query weight shared through all the workers
        final Weight weight = searchContext.searcher().createNormalizedWeight(searchContext.query(), false);
        for (final LeafReaderContext leafReaderContext : searchContext.searcher().getIndexReader().leaves()) {
          // Each worker receives a fresh WorkerReport appended to this task's report, so the
          // summary totals include every worker.
          final SearchWorker worker = new SearchWorker(
              getJobId(),
              getName(),
              leafReaderContext,
              weight,
              tupleCollector,
              ((SearchTaskReport) report).addWorker(),
              getStatus(),
              searchContext,
              getThreadPool(),
              logger);
          // run the worker async
          completableFutures.add(CompletableFuture.runAsync(worker, getExecutor()));
        }
        return completableFutures;
      }
    };
  }

  @Override
  public void release() {
    // The collector manager is closed before the parent frees the search context. The finally
    // makes the parent release run even if close throws, and the null check covers a release after
    // initialize failed before the manager existed.
    try {
      if (tupleCollector != null) {
        tupleCollector.close();
      }
    } finally {
      super.release();
    }
  }

  @Override
  protected Listener createStatus(final TaskReport taskReport) {
    return new Listener((BaseTaskReport) taskReport) {
      @Override
      public void onCompleted() {
        // After the base completion handling, logs the time taken and the hit total summed over
        // the workers.
        super.onCompleted();
        final SearchTaskReport report = (SearchTaskReport) getReport();
        logger.debug("[{}][{}] Completed in {} ms with totalHits={}",
            getJobId(), getName(), report.getTookMillis(), report.getTotalHits());
      }
    };
  }

  public SearchTaskReport getSearchReport() {
    return (SearchTaskReport) super.getReport();
  }

  @Override
  public BaseTaskReport getReport() {
    return getSearchReport();
  }

  @Override
  protected BaseTaskReport createReport() {
    return new SearchTaskReport();
  }

  /**
   * Searches and projects one index segment. The non-final fields are filled by init on the thread
   * that runs the worker.
   */
  static class SearchWorker implements Runnable {

    private final String jobId;
    private final String type;
    private LeafProjector leafProjector;
    private LeafSearcher leafSearcher;
    private final LeafReaderContext leafContext;
    private final Weight weight;
    private final TupleCollectorManager collectorManager;
    private TupleCollector tupleCollector;
    private final SearchTaskReport.WorkerReport report;
    private final TaskRunner<TaskInitializationContext>.Status taskStatus;
    private final SearchContext searchContext;
    private final ThreadPool threadPool;
    private final Logger logger;

    SearchWorker(final String jobId, final String type, final LeafReaderContext leafReaderContext,
                 final Weight weight, final TupleCollectorManager collectorManager, final SearchTaskReport.WorkerReport report,
                 final TaskRunner<TaskInitializationContext>.Status taskStatus,
                 final SearchContext searchContext, final ThreadPool threadPool, final Logger logger) {
      this.jobId = jobId;
      this.type = type;
      leafContext = leafReaderContext;
      this.weight = weight;
      this.collectorManager = collectorManager;
      this.report = report;
      this.taskStatus = taskStatus;
      this.searchContext = searchContext;
      this.threadPool = threadPool;
      // Derives a logger from the task's logger with a "-worker" suffix, so worker lines can be
      // told apart from task lines.
      this.logger = Loggers.getLogger(logger, "-worker");
    }

    @Override
    public void run() {
      try {
        // When the task is cancelled, the worker skips all work and timing and leaves its report
        // at defaults; the collector is still closed below, and that close does nothing when init
        // never ran.
        if (!taskStatus.isCancelled()) {
          report.markStart();

          init();
          search();
          finish();

          report.markStop();
        }
      } catch (final Throwable e) {
        // Any failure, including one from init, is rethrown as a TaskException, so this worker's
        // future completes exceptionally and the join in execute sees it.
        throw new TaskException(jobId, type, "Unexpected error during execution of search project task worker", e);
      } finally {
        closeCollector();
      }
    }

    /**
     * Must run before search and finish: it takes this worker's collector from the shared manager
     * and wires the projector and searcher to that collector and to the worker report.
     */
    void init() {
      tupleCollector = collectorManager.createCollector();
      leafProjector = new DefaultLeafProjector(weight, report);
      leafSearcher = new DefaultLeafSearcher(leafContext, tupleCollector, searchContext, report, taskStatus);
      // Records the thread running this worker, shown as thread_id in the report.
      report.setThreadId(Thread.currentThread().getId());
    }

    void search() throws IOException {
      final LeafCollector leafCollector = leafProjector.createCollector(leafContext);
      // Updates the context's last access time before and after the segment search, using the
      // thread pool's relative clock.
      searchContext.accessed(threadPool.relativeTimeInMillis());

      logger.debug("[{}][{}] Found {} hits", jobId, type, report.getTotalHits());

      leafSearcher.search(leafCollector);
      searchContext.accessed(threadPool.relativeTimeInMillis());

      logger.debug("[{}][{}] Projected {} tuples", jobId, type, report.getTuplesOutCount());
    }

    void finish() {
      // The worker commits its own collector only while the task is not yet completed; the counts
      // are copied into the report in either case.
      if (!taskStatus.isCompleted()) {
        tupleCollector.commit();
      }

      report.setTuplesOutCount(tupleCollector.getTuplesCount());
      report.setTuplesOutSize(tupleCollector.getTuplesSize());
    }

    void closeCollector() {
      // Null when init never ran, for example on cancellation or when createCollector threw.
      if (tupleCollector != null) {
        tupleCollector.close();
      }
    }
  }
}
