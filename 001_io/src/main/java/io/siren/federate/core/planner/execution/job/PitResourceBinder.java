/*
 * Registers a point-in-time (PIT) search resource, and the data that depends on it, with the
 * resource manager. bindPitResources takes the PIT id from the planner's PIT execution context and
 * acquires a job lock on that id. It then acquires each data id in the PIT info as a child of the
 * lock, with a callback that deletes the data. Last, it acquires a job cleanup resource under the
 * same lock, but only when there is at least one data id.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.QueryPlannerBase;
import io.siren.federate.core.planner.lock.DataResource;
import io.siren.federate.core.planner.lock.JobCleanupResource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.lock.job.JobLock;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.core.TimeValue;

public class PitResourceBinder {
    private final ResourceManager blackboard;
    private final PlannerContext esContext;

    public PitResourceBinder(ResourceManager blackboard, PlannerContext esContext) {
        this.blackboard = blackboard;
        this.esContext = esContext;
    }

    public void bindPitResources(PitExecutionContext.PitContext pitContext, Provider<QueryPlannerBase> plannerProvider) {
        // The provider is resolved here, and an ElasticsearchException is thrown when the planner
        // has no PIT context, before anything is acquired.
        PitExecutionContext pitExecutionContext = plannerProvider.get().getPitContext()
            .orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));
        // register the PIT resource to the blackboard
        var pitResourceUser = blackboard.acquire(ResourceId.pitResourceId, pitExecutionContext.getPitId(),
            id -> new JobLock(id, pitContext.getJobId()));
        // Do not register resource if no data id present
        boolean hasDataIdsDependencies = false;
        // With no PIT info, only the PIT lock is registered.
        if (pitContext.getPitInfo() != null) {
            // The timeout is read once here and shared by every data deletion callback.
            TimeValue timeout = FederateActionSettings.getTimeout(esContext.getClusterService());
            hasDataIdsDependencies = pitContext.getPitInfo().getDataIds().size() > 0;
    
            // register data id from the pit context
            pitContext.getPitInfo()
                .getDataIds()
                .values()
                .forEach(
                    (DataId dataId) -> blackboard.acquireWithParentAndRelease(
                        ResourceId.dataResourceId, dataId,
                        id -> new DataResource(id, pitContext.getJobId(), dataId),
                        pitResourceUser, (r) -> r.delete(esContext.getClient(), timeout)
                    )
                );
        }
        // Empty or absent data ids skip the cleanup resource, leaving the PIT lock with no
        // children.
        if (hasDataIdsDependencies) {
            // register the job cleanup resource
            blackboard.acquireWithParentAndRelease(ResourceId.jobResourceId, pitContext.getJobId(),
                id -> new JobCleanupResource(id, pitContext.getJobId()), pitResourceUser,
                jobRes -> jobRes.cleanup(esContext.getClient(), esContext.getClusterService()));
        }
    }
}
