package io.siren.federate.core.planner;

import io.siren.federate.core.action.search.CancellableTask2;
import io.siren.federate.core.action.search.QueryRequest;
import io.siren.federate.core.action.search.QueryResponse;
import io.siren.federate.core.action.search.SearchRequest;
import io.siren.federate.core.action.search.SearchResponse;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.execution.JobExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;

/**
 * The planner service. This service hands the search and query
 * requests over to the job executor.
 */
public class PlannerService extends AbstractLifecycleComponent {

  private static final Logger LOG = LogManager.getLogger(PlannerService.class);

  /**
   * The planner used to execute the plans.
   */
  private final JobExecutor planner;

  /**
   * Creates a new planner service.
   * @param threadPool the thread pool.
   * @param namedWriteableRegistry 
   * @param namedXContentRegistry 
   * @param clusterService 
   * @param indexNameExpressionResolver 
   * @param optimizerStatsCacheService 
   * @param nodeClient the ES client.
   * @param fieldMappingsCacheService 
   */
  @Inject
  public PlannerService(final ThreadPool threadPool,
      final NamedWriteableRegistry namedWriteableRegistry,
      final NamedXContentRegistry namedXContentRegistry,
      final ClusterService clusterService,
      final IndexNameExpressionResolver indexNameExpressionResolver,
      final OptimizerCacheService optimizerStatsCacheService,
      final Client nodeClient,
      final FieldMetadataCacheService fieldMappingsCacheService) {
    // Jobs run on the thread pool executor named "federate.planner", so that name must be
    // registered in the pool. The PlannerContext bundles the client and cluster services that
    // every job is given.
    this.planner = new JobExecutor(threadPool.executor("federate.planner"), optimizerStatsCacheService, new PlannerContext(threadPool, nodeClient, clusterService, indexNameExpressionResolver, namedWriteableRegistry, namedXContentRegistry, fieldMappingsCacheService, optimizerStatsCacheService), LOG);
  }

  /**
   * Send a plan for execution.
   * @param searchRequest the plan to execute.
   * @param parentTask the parent task.
   * @param listener the response listener.
   */
  public void executeSearch(final SearchRequest searchRequest, final CancellableTask2 parentTask, final ActionListener<SearchResponse> listener) {
    // Searches and queries go to the same JobExecutor, so they share one pool and one queue.
    this.planner.execute(searchRequest, parentTask, listener);
  }

  public void executeQuery(QueryRequest queryRequest, CancellableTask2 parentTask, ActionListener<QueryResponse> listener) {
    this.planner.execute(queryRequest, parentTask, listener);
  }

  /**
   * Wraps the executor's pool stats for node stats output.
   */
  public PlannerStats getStats() {
    return new PlannerStats(this.planner.getStats());
  }

  @Override
  protected void doStart() {
    LOG.info("Planner service started");
  }

  @Override
  protected void doStop() {
    // Stopping clears the executor's queue before logging. doClose does nothing further.
    this.planner.clearQueue();
    LOG.info("Planner service stopped");
  }

  @Override
  protected void doClose() {
    // Nothing to do
  }
}
