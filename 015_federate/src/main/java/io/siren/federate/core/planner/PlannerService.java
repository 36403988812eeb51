/*
 * Elasticsearch lifecycle component that owns one PlannerJobExecutor for the node, running on the
 * federate.planner executor with a PlannerContext assembled from injected services. The handle
 * methods forward each request type, with its task and listener, to that executor. Planner queries
 * whose context has the AQP feature go to executeAqp instead, and stopping the service shuts the
 * executor down.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.BasePlannerRequest;
import io.siren.federate.core.action.planner.PlanRequest2;
import io.siren.federate.core.action.planner.PlanResponse;
import io.siren.federate.core.action.planner.PlannerQueryRequest;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.SchemaRequest;
import io.siren.federate.core.action.planner.SchemaResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.planner.pit.ClosePitRequest;
import io.siren.federate.core.action.planner.pit.ClosePitResponse;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCache2;
import io.siren.federate.core.planner.cache.StatsCacheService;
import io.siren.federate.core.planner.execution.job.PlannerJobExecutor;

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

public class PlannerService extends AbstractLifecycleComponent {
  private static final Logger LOGGER = LogManager.getLogger(PlannerService.class);

  private final PlannerJobExecutor planExecutor;

  @Inject
  public PlannerService(final ThreadPool threadPool,
      final NamedWriteableRegistry namedWriteableRegistry,
      final NamedXContentRegistry namedXContentRegistry,
      final ClusterService clusterService,
      final IndexNameExpressionResolver indexNameExpressionResolver,
      final StatsCacheService optimizerStatsCacheService,
      final Client client,
      final FieldCapabilitiesCache2 fieldCapabilitiesCacheService) {
    // The executor is built once at injection time, so all requests share its pool and planner
    // context.
    this.planExecutor = new PlannerJobExecutor(threadPool.executor("federate.planner"),
        new PlannerContext(threadPool, client, clusterService, indexNameExpressionResolver,
            namedWriteableRegistry, namedXContentRegistry, fieldCapabilitiesCacheService,
            optimizerStatsCacheService),
        LOGGER);
  }

  public void handlePlannerRequest(PlannerQueryRequest request, PlannerTask task,
      ActionListener<PlannerResponse> listener) {
    // The cast requires every PlannerQueryRequest passed here to be a BasePlannerRequest;
    // otherwise it throws ClassCastException.
    if (((BasePlannerRequest) request).getContext().hasFeature(RequestContext.Feature.AQP)) {
      // AQP requests take a separate execution path on the same executor.
      planExecutor.executeAqp(request, task, listener);
    } else {
      planExecutor.execute(request, task, listener);
    }
  }

  public void handleSchemaRequest(SchemaRequest request, PlannerTask task,
      ActionListener<SchemaResponse> listener) {
    // Schema, stats and close-pit requests all use the plain execute path, with no AQP check.
    planExecutor.execute(request, task, listener);
  }

  public void handleStatsRequest(PlanRequest2 request, PlannerTask task,
      ActionListener<PlanResponse> listener) {
    planExecutor.execute(request, task, listener);
  }

  public void handleExplainRequest(ClosePitRequest request, PlannerTask task,
      ActionListener<ClosePitResponse> listener) {
    planExecutor.execute(request, task, listener);
  }

  /**
   * Each call returns a new Planner over the executor's shared planner context.
   */
  public Planner getPlannerMonitor() {
    return new Planner(planExecutor.getPlannerContext());
  }

  /**
   * Nothing is released on close; the executor is shut down in doStop instead.
   */
  @Override
  protected void doClose() {
  }

  @Override
  protected void doStart() {
    LOGGER.info("Planner service started");
  }

  @Override
  protected void doStop() {
    planExecutor.shutdown();
    LOGGER.info("Planner service stopped");
  }
}
