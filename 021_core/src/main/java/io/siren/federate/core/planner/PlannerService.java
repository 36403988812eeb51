/*
 * Entry point for planner work on a node. Each public request method hands its request, task and
 * listener straight to one PlannerJobScheduler. That scheduler runs jobs on the federate.planner
 * executor with a shared PlannerServices bundle of cluster services, caches and the client. Single
 * and multi planner requests choose a scheduler path by whether their request context has the AQP
 * feature. Explain, ref and close-PIT requests each go to their own submit method, and stopping
 * the component clears the scheduler's queue.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerExplainResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitRequest;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitResponse;
import io.siren.federate.core.action.planner.ref.RefRequest;
import io.siren.federate.core.action.planner.ref.RefResponse;
import io.siren.federate.core.planner.cache.FieldCapsCacheService;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
import io.siren.federate.core.planner.execution.job.PlannerJobScheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;

public class PlannerService extends AbstractLifecycleComponent {
    private static final Logger LOGGER = LogManager.getLogger(PlannerService.class);

    private final PlannerJobScheduler jobExecutor;
    private final ClusterService clusterService;

    public PlannerService(ThreadPool threadPool,
                          NamedWriteableRegistry namedWriteableRegistry,
                          NamedXContentRegistry namedXContentRegistry,
                          ClusterService clusterService,
                          IndexNameExpressionResolver indexNameExpressionResolver,
                          OptimizerStatsCache optimizerStatsCacheService,
                          Client client,
                          FieldCapsCacheService fieldCapabilitiesCacheService,
                          IndicesService indicesService) {
        this.clusterService = clusterService;
        // The scheduler and its services are built once here and shared by all requests; the
        // thread pool must register an executor named federate.planner.
        this.jobExecutor = new PlannerJobScheduler(threadPool.executor("federate.planner"),
                new PlannerServices(threadPool,
                        client, clusterService, indexNameExpressionResolver, namedWriteableRegistry, namedXContentRegistry,
                        fieldCapabilitiesCacheService, optimizerStatsCacheService, indicesService
                ), LOGGER);
    }


    public void planRequest(SinglePlannerRequest request, CancellableTask task, ActionListener<PlannerResponse> listener) {
        // The cast requires that each request passed in is also a PlannerRequestHolder. With AQP
        // the request takes the built-request path, otherwise the plain planner path.
        if (((PlannerRequestHolder) request).getRequestContext().hasFeature(RequestContext.Feature.AQP)) {
            jobExecutor.submitBuiltPlannerRequest(request, task, listener);
        } else {
            jobExecutor.submitPlannerRequest(request, task, listener);
        }
    }

    public void planQueryRequest(MultiPlannerRequest request, CancellableTask task, ActionListener<MultiPlannerResponse> listener) {
        // Same AQP routing as planRequest, here for the multi-request variants of the scheduler.
        if (((PlannerRequestHolder) request).getRequestContext().hasFeature(RequestContext.Feature.AQP)) {
            jobExecutor.submitBuiltMultiPlannerRequest(request, task, listener);
        } else {
            jobExecutor.submitMultiPlannerRequest(request, task, listener);
        }
    }

    public void executeRequest(PlannerRequest request, CancellableTask task, ActionListener<PlannerExplainResponse> listener) {
        jobExecutor.submitExplain(request, task, listener);
    }

    public void executeRefRequest(RefRequest request, CancellableTask task, ActionListener<RefResponse> listener) {
        jobExecutor.submitRef(request, task, listener);
    }

    public void executePitRequest(ClosePitRequest request, CancellableTask task, ActionListener<ClosePitResponse> listener) {
        jobExecutor.submitClosePit(request, task, listener);
    }

    /**
     * Wraps the scheduler's current figures in a new object on each call.
     */
    public PlannerPoolStats getPoolStats() {
        return new PlannerPoolStats(jobExecutor.getStats());
    }

    @Override
    protected void doStart() {
        LOGGER.info("Planner service started");
    }

    @Override
    protected void doStop() {
        // Pending jobs are dropped from the scheduler's queue before the stop is logged.
        jobExecutor.clearQueue();
        LOGGER.info("Planner service stopped");
    }

    @Override
    protected void doClose() {
    }
}
