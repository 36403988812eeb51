/*
 * Runs a search on one shard and turns the matching documents into tuples. After the base class
 * opens the search context, start builds a tuple collector manager from the projected fields and
 * counts the staged input tuples into the report. The executor then creates one ProjectWorker per
 * index segment, each with its own collector and WorkerReport, and runs them on the worker
 * executor. Once all workers have ended, it stops the manager unless the task was cancelled or
 * failed. close releases the manager before the base class frees the search context.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.common.concurrent.AsyncTasks;
import io.siren.federate.core.data.field.ProjectedField;
import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.tuple.manager.TupleCollector;
import io.siren.federate.core.tuple.manager.TupleCollectorException;
import io.siren.federate.core.tuple.manager.TupleCollectorManagerBase;
import io.siren.federate.core.tuple.manager.TupleCollectorManagerFactory;
import io.siren.federate.core.search.AbstractTask;
import io.siren.federate.core.search.AbstractTaskExecutor;
import io.siren.federate.core.search.BaseTaskReport;
import io.siren.federate.core.search.TaskContext;
import io.siren.federate.core.search.TaskException;
import io.siren.federate.core.search.TaskReport;
import io.siren.federate.core.search.TaskWorker;
import io.siren.federate.core.search.project.collector.LeafCollector;
import io.siren.federate.core.search.project.collector.LeafCollectorFactory;
import io.siren.federate.core.search.project.collector.WeightedLeafCollectorFactory;
import io.siren.federate.core.search.project.projector.LeafProjector;
import io.siren.federate.core.search.project.projector.SearchLeafProjector;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Weight;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Searches a shard and projects the matching documents into tuples using the specified
 * projected fields. The tuples are handed to a tuple collector manager.
 */
public class ProjectTask extends SearchTaskBase {

  /**
   * Must be set before start, since the tuple schema for the collector manager is built from it.
   */
  private ProjectedField[] projectedFields;

  /**
   * Shared by every worker; each worker asks it for its own collector.
   */
  TupleCollectorManagerBase collectorManager;

  public ProjectTask( String jobId) {
    super(jobId);
  }

  public void setProjectedFields(ProjectedField[] projectedFields) {
    this.projectedFields = projectedFields;
  }


  @Override
  public void start(TaskContext taskContext) {
    // The base start must run first, because it sets the shard logger and search context used
    // later. The query and shardId must already be set.
    super.start(taskContext);
    collectorManager = createCollectorManager(taskContext);
    
    // Input figures are taken once per task; a failed count leaves -1 in both.
    InputCounter tuplesInputCounter = new InputCounter(this.shardId, getDataStagingService(), getJobId());
    tuplesInputCounter.visit(query);
    getReport().setTuplesInCount(tuplesInputCounter.getTupleCount());
    getReport().setTuplesInSize(tuplesInputCounter.getTupleSize());

  }

  /**
   * Tuples are tagged with the shard id string as their source and sent to the task's first data
   * id. A collector failure becomes a TaskException for this job and type.
   */
  private TupleCollectorManagerBase createCollectorManager(TaskContext taskContext){
   
    TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(
      taskContext,
      getUploadService()
    );

    String sourceId = shardId.toString();
    TupleSchema tupleSchema = new TupleSchema(projectedFields);
    
    try {
      return tupleCollectorFactory.createManager(getNodeId(), tupleSchema, getJobId(), getTupleSink(), sourceId, getTaskListener());
    } catch (TupleCollectorException e) {
      throw new TaskException(getJobId(), getType(), e);
    }
  }

  @Override
  protected AbstractTaskExecutor<TaskContext>.TaskRun<ProjectReport> createExecutor() {
    return new TaskRun<ProjectReport>(getReport(), getWorkerExecutor()) {

      @Override
      protected void prepare() {
       
      }

      @Override
      protected void execute() {

        final TaskStatus taskStatus = getTaskStatus();
        final ProjectReport report = getReport();
        
        logger.debug("[{}][{}] Start execution of task", getJobId(), getType());
        try {
          // Ensures we don't time out due to long query
          searchContext.accessed(-1);

          // allOf completes when every worker has ended, whether or not it succeeded. With no
          // segments it completes at once.
          CompletableFuture<Void>[] workers = startWorkers();
          CompletableFuture<Void> searched = CompletableFuture.allOf(workers);      
          // Runs on the worker executor after all workers end, even when one has failed. The
          // manager is stopped only when the task is neither cancelled nor failed.
          CompletableFuture<Void> flush = searched.whenCompleteAsync((aVoid, error) -> {
            if(!taskStatus.isCancelled() && !taskStatus.isFailed()) {
              collectorManager.stop();
            }
          }, getWorkerExecutor());
          // join waits for the stop step and throws CompletionException if any worker or the stop
          // step failed.
          flush.join();
        
        } catch (Throwable tr) {
          // Unwraps one level so that a TaskException cause is rethrown as it is instead of being
          // wrapped again. Anything else becomes a TaskException with a search-and-project
          // message.
          if (tr instanceof CompletionException) {
            tr = tr.getCause();
          }
          if (tr instanceof TaskException) {
            throw (TaskException)tr;
          }
          throw new TaskException(getJobId(), getType(), "Could not search and project", tr);
        } finally {
          // Runs on success and on failure alike.
          if (taskStatus.isCancelled()) {
            collectorManager.start();
            
            // Sets progress to completed
            report.setCompleted(true);
          }

          logger.debug("[{}][{}] Collected {} tuples", getJobId(), getType(), report.getTuplesOutCount());
          
        }
      }

      // The Weight is built once, without scores, and shared by all workers, while each segment
      // gets its own worker and WorkerReport. Example: a shard with 3 segments yields 3 futures
      // and 3 worker reports.
      private CompletableFuture<Void>[] startWorkers() throws IOException {
        Weight weight = searchContext.searcher().createNormalizedWeight(searchContext.query(), false);
        
        List<LeafReaderContext> leaves = searchContext.searcher().getIndexReader().leaves();
        CompletableFuture<Void>[] completableFutures = new CompletableFuture[leaves.size()];
        for (int i = 0; i < leaves.size(); i++) {
          LeafReaderContext leafReaderContext = leaves.get(i);
          ProjectWorker selectWorker = new ProjectWorker(getJobId(), getType(),leafReaderContext, weight, collectorManager, report.createWorkerReport(),getTaskStatus(), searchContext, getThreadPool(), logger);
          completableFutures[i] = AsyncTasks.runAsync(ProjectTask.this, selectWorker, getWorkerExecutor());
        }
        return completableFutures;
      }
    };

  }

  @Override
  protected AbstractTask<TaskContext>.TaskCompletion createCompletion(TaskReport taskReport) {
    return new TaskCompletion((BaseTaskReport) taskReport) {
      @Override
      public void onComplete() {
        super.onComplete();
        ProjectReport report = (ProjectReport)getReport();
        logger.debug("[{}][{}] Completed in {} ms with totalHits={}", getJobId(), getType(), report.getTookMillis(), report.getTotalHits());
      }
    };

  }

  public ProjectReport getReport() {
    return (ProjectReport)super.getTaskReport();
  }

  @Override
  protected BaseTaskReport createReport() {
    return new ProjectReport();
  }

  @Override
  public BaseTaskReport getTaskReport() {
    return getReport();
  }

  @Override
  protected TaskReport createTaskReport() {
    return createReport();
  }

  @Override
  protected TaskWorker createWorker() {
    return createExecutor();
  }

  @Override
  public TaskReport getTaskReportView() {
    return getReport();
  }

  @Override
  public void close() {
    // Closing the manager inside try lets the base close, which frees the search context, run even
    // if the manager's close throws.
    try {
      if(collectorManager!=null){
        collectorManager.close();
      }
      
    } finally {
        super.close();
    }
  }

  // This represent a runnable that works on a single input LeafReaderContext and a unique outputwriter.
  // This runnable decompose in a classic two step approach: select/project passing matching docIds to the projector in charge of creating the Tuple
  static class ProjectWorker implements Runnable {
    private final String jobId;
    private final String type;
    private LeafCollectorFactory leafCollectorFactory;
    private LeafProjector projector;
    private final LeafReaderContext leafContext;
    private final Weight weight;
    private final TupleCollectorManagerBase collectorManager;
    /**
     * Null until prepare runs. release checks for null because a stopped task skips prepare.
     */
    private TupleCollector collector;
    private final ProjectReport.WorkerReport report;
    private final TaskStatus taskStatus;
    private final SearchContext searchContext;
    private final ThreadPool threadPool;
    private final Logger logger;

    ProjectWorker(
      String jobId,
      String type, 
      LeafReaderContext leafReaderContext, 
      Weight weight,
      TupleCollectorManagerBase collectorManager, 
      ProjectReport.WorkerReport report,
      TaskStatus taskStatus, 
      SearchContext searchContext, 
      ThreadPool threadPool, 
      Logger logger) {
      
      this.jobId = jobId;
      this.type = type;
      this.leafContext = leafReaderContext;
      this.weight = weight;
      this.collectorManager = collectorManager;
      this.report = report;
      this.taskStatus = taskStatus;
      this.searchContext = searchContext;
      this.threadPool = threadPool;
      // Child logger whose name is the task's logger with a "-worker" suffix.
      this.logger = Loggers.getLogger(logger, "-worker");
    }

    @Override
    public void run() {
      // A stopped task skips all work but still reaches release. Any error is rethrown as a
      // TaskException, which ends the run with that exception.
      try {
        if(!taskStatus.isStopped()){
          report.markStart();
          prepare();
          search();
          finish();
          report.markStop();
        }
      } catch (Throwable t) {
        throw new TaskException(jobId, type, "Unexpected error during execution of search project task worker", t);
      } finally {
        release();
      }
    }

    /**
     * Order matters: the collector must exist before the projector that writes into it is built.
     * The thread id is taken here because run executes on a worker executor thread.
     */
    void prepare() {
      this.collector = collectorManager.createCollector();
      this.leafCollectorFactory = new WeightedLeafCollectorFactory(weight, report);
      this.projector = new SearchLeafProjector(leafContext, collector, searchContext, report, taskStatus);
      report.setThreadId(Thread.currentThread().getId());

    }

   
    /**
     * The leaf collector selects the matching documents in this segment, then the projector turns
     * them into tuples. After each step the search context is touched with the thread pool's
     * relative time, which marks it as recently used.
     */
    void search() throws IOException {
      LeafCollector leafCollector = leafCollectorFactory.createLeafCollector(leafContext);
      searchContext.accessed(threadPool.relativeTimeInMillis());
      logger.debug("[{}][{}] Found {} hits", jobId, type, report.getTotalHits());

      projector.project(leafCollector);
      searchContext.accessed(threadPool.relativeTimeInMillis());
      logger.debug("[{}][{}] Projected {} tuples", jobId, type, report.getTuplesOutCount());
    }

    /**
     * A cancelled task skips the flush but still records the collector's partition count and size
     * as the worker's output figures.
     */
    void finish() {
      if(!taskStatus.isCancelled()){
        collector.flush();
      }
      report.setTuplesOutCount(collector.getPartitionCount());
      report.setTuplesOutSize(collector.getSize());
    }
    
    /**
     * Runs from run's finally block, so the collector is closed even after a failure.
     */
    void release() {
      if(collector!=null){
        collector.close();
      }
    }
  }

}
