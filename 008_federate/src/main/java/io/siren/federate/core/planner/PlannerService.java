/*
 * Takes the node's planner work and hands every request to one JobScheduler. The scheduler runs it
 * on the "federate.planner" thread pool with a shared PlannerContext that holds the cluster
 * services, the client, the registries and the caches. Planner and multi-search requests choose
 * between async and standard submission depending on whether their request context carries the AQP
 * feature. Explain and close-point-in-time requests go straight through. On start the service only
 * logs; on stop it clears the scheduler's queue. Its stats are the scheduler's pool stats.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.ExplainRequest;
import io.siren.federate.core.action.planner.ExplainResponse;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.planner.ref.ClosePitResponse;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.execution.job.JobScheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;

/**
 * Planner actor service.
 */
public class PlannerService extends AbstractLifecycleComponent {

    private static final Logger logger = LogManager.getLogger(PlannerService.class);
    /**
     * Created once in the constructor and used by every request, so all submissions share its
     * queue.
     */
    private final JobScheduler jobRunner;

    public PlannerService(
        ThreadPool threadPool,
        NamedWriteableRegistry namedWriteableRegistry,
        NamedXContentRegistry namedXContentRegistry,
        ClusterService clusterService,
        IndexNameExpressionResolver indexNameExpressionResolver,
        OptimizerCacheService optimizerStatsCacheService,
        Client client,
        FieldMetadataCacheService fieldCapabilitiesCacheService
    ) {
        // The executor is looked up by name from the thread pool, so a pool named
        // "federate.planner" must be registered before this service is built.
        this.jobRunner = new JobScheduler(
            threadPool.executor("federate.planner"),
            new PlannerContext(
                threadPool,
                client,
                clusterService,
                indexNameExpressionResolver,
                namedWriteableRegistry,
                namedXContentRegistry,
                fieldCapabilitiesCacheService,
                optimizerStatsCacheService
            ),
            logger
        );
    }

    /**
     * Executes a planner request.
     * @param request The planner req.
     * @param task The cancellable task.
     * @param listener listener to update with a planner response.
     */
    public void executeRequest(
        SinglePlannerRequest request,
        CancellableTask2 task,
        ActionListener<PlannerResponse> listener
    ) {
        // Requests whose context has the AQP feature go to the async submission path; all others
        // use the standard one.
        if (request.getRequestContext().hasFeature(RequestContext.Feature.AQP)) {
            jobRunner.submitPlannerRequestAsync(request, task, listener);
        } else {
            jobRunner.submitPlannerRequest(request, task, listener);
        }
    }

    /**
     * Executes a feature request.
     */
    public void executeFeatureRequest(
        MultiPlannerRequest request,
        CancellableTask2 task,
        ActionListener<MultiPlannerResponse> listener
    ) {
        // Every MultiPlannerRequest is a PlannerRequest, so the cast always holds.
        if (((PlannerRequest) request).getRequestContext().hasFeature(RequestContext.Feature.AQP)) {
            // The same AQP split as for single requests, but using the scheduler's search
            // submission methods with a multi-response listener.
            jobRunner.submitSearchRequestAsync(request, task, listener);
        } else {
            jobRunner.submitSearchRequest(request, task, listener);
        }
    }

    /**
     * Executes a query request.
     *
     * @param request  the planner query request.
     * @param task the task
     * @param listener listener to update with the response.
     */
    public void executeQuery(ExplainRequest request, CancellableTask2 task, ActionListener<ExplainResponse> listener) {
        jobRunner.explain(request, task, listener);
    }

    /**
     * Executes a reference request.
     */
    public void executeReference(
        ClosePitRequest request,
        CancellableTask2 task,
        ActionListener<ClosePitResponse> listener
    ) {
        jobRunner.closePit(request, task, listener);
    }

    /**
     * A new wrapper is built on each call from the scheduler's current stats.
     */
    public PlannerStats getStats() {
        return new PlannerStats(jobRunner.getStats());
    }

    @Override
    protected void doStart() {
        // Nothing is started here, since the scheduler already exists from construction on.
        logger.info("Planner service started");
    }

    @Override
    protected void doStop() {
        // Stopping only empties the scheduler's queue; the executor comes from the thread pool and
        // is not shut down here.
        jobRunner.clearQueue();
        logger.info("Planner service stopped");
    }

    /**
     * Nothing is released on close; the thread pool and the client are passed in from outside.
     */
    @Override
    protected void doClose() {}
}
