package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.ActionTimeouts;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlanningContext;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.resource.BlackboardKey;
import io.siren.federate.core.planner.resource.DataEntry;
import io.siren.federate.core.planner.resource.JobCleanup;
import io.siren.federate.core.planner.resource.ResourceBlackboard;
import io.siren.federate.core.planner.engine.resource.pit.PitResource;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.core.TimeValue;

/**
 * Registers a PIT on the blackboard together with the data ids it depends on. A job cleanup is
 * added only when there is at least one such data id.
 */
public class PitResourceBinder {
    private final ResourceBlackboard blackboard;
    private final EsContext esContext;

    public PitResourceBinder(ResourceBlackboard blackboard, EsContext esContext) {
        this.blackboard = blackboard;
        this.esContext = esContext;
    }

    public void bindPitResources(PitExecutionContext.PitContext pitContext, Provider<PlanningContext> plannerProvider) {
        // Fails if the planning context has no PIT context. The blackboard key comes from this
        // context, while the resource itself records the id of the given pitContext.
        PitExecutionContext pitExecutionContext = (PitExecutionContext) plannerProvider.get().getPitContext()
            .orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));
        // register the PIT resource to the blackboard
        var pitResourceUser = blackboard.acquire(BlackboardKey.PIT, pitExecutionContext.getPitId(),
            id -> new PitResource(id, pitContext.getPitId()));
        // Do not register resource if no data id present
        boolean hasDataIdsDependencies = false;
        // With no data info, no data ids and no job cleanup are registered. The PIT resource
        // itself is still acquired.
        if (pitContext.getDataInfo() != null) {
            // The timeout is read once and shared by every data id deletion below.
            TimeValue timeout = ActionTimeouts.getInternalActionsTimeout(esContext.getClusterService());
            hasDataIdsDependencies = pitContext.getDataInfo().getDataIds().size() > 0;
    
            // register data id from the pit context
            pitContext.getDataInfo()
                .getDataIds()
                .values()
                .forEach(
                    (DataId dataId) -> blackboard.acquire(
                        BlackboardKey.DATA_ID, dataId,
                        id -> new DataEntry(id, pitContext.getPitId(), dataId),
                        pitResourceUser, (r) -> r.deleteData(esContext.getClient(), timeout)
                    )
                );
        }
        // The cleanup is keyed by the PIT id and parented to the PIT resource. An empty data id
        // map skips it, just as null data info does.
        if (hasDataIdsDependencies) {
            // register the job cleanup resource
            blackboard.acquire(BlackboardKey.JOB, pitContext.getPitId(),
                id -> new JobCleanup(id, pitContext.getPitId()), pitResourceUser,
                jobRes -> jobRes.clean(esContext.getClient(), esContext.getClusterService()));
        }
    }
}
