package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.QueryPlannerBase;
import io.siren.federate.core.planner.lock.DataResource;
import io.siren.federate.core.planner.lock.JobCleanupResource;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.lock.job.JobLock;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.core.TimeValue;

/**
 * This class registers any input data related to the current job into the input pit context.
 */
public class PitResourceRegistrar {
    private final ResourceManager blackboard;
    private final PlannerContext esContext;

    public PitResourceRegistrar(ResourceManager blackboard, PlannerContext esContext) {
        this.blackboard = blackboard;
        this.esContext = esContext;
    }

    /**
     * Registers the data ids transferred to the PIT job.
     * The pit adopt then the data ownership of any inner data ids it depends on.
     */
    public void registerPit(PitExecutionContext.PitContext pitContext, Provider<QueryPlannerBase> plannerProvider) {
        // Fails before any resource is acquired when the planner has no pit context.
        final PitExecutionContext pitExecutionContext = plannerProvider.get().getPitContext()
                .orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));
        // The pit resource is keyed by the pit id and tied to this job id. It becomes the parent
        // of every data id and of the cleanup resource registered below.
        final Resource pitResourceUser = blackboard.acquire(ResourceId.pitResourceId,
                pitExecutionContext.getPitId(), id -> new JobLock(id, pitContext.getJobId()));
        boolean hasDataIdsDependencies = false;
        // Without pit info only the pit resource is acquired, and hasDataIdsDependencies stays
        // false.
        if (pitContext.getPitInfo() != null) {
            // The timeout is read once and shared by every release hook registered here.
            final TimeValue timeout = FederateActionSettings.getTimeout(esContext.getClusterService());
            hasDataIdsDependencies = pitContext.getPitInfo().getDataIds().size() > 0;
            // register any data id used by this pit
            pitContext.getPitInfo().getDataIds()
                    .values()
                    // set here the release hook that will delete any resource pointed by
                    // the data id.
                    .forEach(dataId -> blackboard.acquireWithParentAndRelease(ResourceId.dataResourceId, dataId,
                            id -> new DataResource(id, pitContext.getJobId(), dataId),
                            pitResourceUser, phyDataRes -> phyDataRes.delete(esContext.getClient(), timeout)));
        }
        // cleanup pit job if it uses some inner resources.
        if (hasDataIdsDependencies) {
            // Registered only when the pit depends on at least one data id. Its release runs the
            // job cleanup.
            blackboard.acquireWithParentAndRelease(ResourceId.jobResourceId, pitContext.getJobId(),
                    id -> new JobCleanupResource(id, pitContext.getJobId()),
                    pitResourceUser,
                    jobRes -> jobRes.cleanup(esContext.getClient(), esContext.getClusterService())
            );
        }
    }
}
