package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerSession;
import io.siren.federate.core.planner.execution.job.PitExecutionContext.PitContext;
import io.siren.federate.core.planner.resource.DataDeleteResource;
import io.siren.federate.core.planner.resource.JobCleanupResource;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.runtime.resource.pit.PitResource;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.inject.Provider;

/**
 * This class is in charge of wiring the resource dependencies between a pit context
 * and the pit resource of the planner session.
 * Data ids are bound to the pit resource, together with a cleanup resource for the job
 * that owns them.
 */
public class PitDependencyBinder {

    private final ResourceManagementBlackboard blackboard;
    private final PlannerContext esContext;

    public PitDependencyBinder(ResourceManagementBlackboard blackboard, PlannerContext esContext) {
        this.blackboard = blackboard;
        this.esContext = esContext;
    }

    /**
     * Wires the data ids to the pit resource stored in the planner session.
     *
     * @param pitContext      The pit context received from the pit response.
     * @param plannerProvider The planner session provider.
     */
    public void bindPitContext(PitContext pitContext,
                               Provider<PlannerSession> plannerProvider) {

        // Throws when the session holds no pit execution context, before any resource is
        // registered.
        var pitExecutionContext = plannerProvider.get().getPitContext()
                .orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));

        // register the pit resource
        var pitResourceUser = blackboard.registerResource(new PitResource(
                pitExecutionContext.getPitId(), pitContext.getJobId())
        );

        // bind data ids
        boolean hasDataIdsDependencies = false;
        // A null registry leaves hasDataIdsDependencies false, so no cleanup resource is added.
        if (pitContext.getDataIdRegistry() != null) {
            hasDataIdsDependencies = pitContext.getDataIdRegistry().getDataIds().size() > 0;
            pitContext.getDataIdRegistry().getDataIds().values().forEach(dataId ->
                    blackboard.registerResource(new DataDeleteResource(dataId.getId(),
                                    pitContext.getJobId(), dataId),
                            pitResourceUser,
                            phyDataRes -> phyDataRes.deleteData(esContext.getClient())
                    )
            );
        }

        // clean resources if some data ids are bound to the pit
        if (hasDataIdsDependencies) {
            // A job cleanup resource is added only when at least one data id was bound. It hangs
            // under the pit resource like the data ids do.
            blackboard.registerResource(new JobCleanupResource(pitContext.getJobId()),
                    pitResourceUser, jobRes -> jobRes.clean(esContext.getClient()));
        }
    }

}
