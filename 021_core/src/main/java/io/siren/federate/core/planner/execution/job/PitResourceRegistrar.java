/*
 * Registers the data and job dependencies of a point-in-time job on the blackboard.
 * registerDependencies reads the planner's pit execution context and derives a JobKey from its pit
 * id. It files every DataId of the given context under that key, each with a callback that
 * initializes the data. It files a JOB resource under the same key only when at least one DataId
 * exists.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.planner.AbstractQueryPlanner;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.DataResource;
import io.siren.federate.core.planner.aqp.scope.JobResource;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.scope.keys.JobKey;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

public class PitResourceRegistrar {

  private final Blackboard blackboard;
  private final PlannerServices esContext;
  private final TaskId plannerTaskId;

  public PitResourceRegistrar(TaskId plannerTaskId, Blackboard blackboard, PlannerServices esContext) {
    this.blackboard = blackboard;
    this.esContext = esContext;
    this.plannerTaskId = plannerTaskId;
  }

  public void registerDependencies(PitExecutionContext.Context pitContext, Provider<AbstractQueryPlanner> plannerProvider) {
    // Fails with an ElasticsearchException when the planner has no pit context; the cast also
    // requires that context to be a PitExecutionContext.
    PitExecutionContext pitExecutionContext = (PitExecutionContext) plannerProvider.get().getPitContext()
      .orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));
    
    final JobKey pitResourceUser = blackboard.getOrCreate(ResourceType.PIT, pitExecutionContext.getPitId(), id -> new JobKey(id, pitContext.getJobId()));
    boolean hasDataIdsDependencies = false;
    if (pitContext.getDataContext() != null) {
      // Resolved once from the cluster settings and shared by every data callback in the loop
      // below.
      final TimeValue timeout = InternalActionSettings.resolveTimeout(esContext.getClusterService());
      // register dependencies on all the available data
      hasDataIdsDependencies = pitContext.getDataContext().getDataIds().size() > 0;
      pitContext.getDataContext().getDataIds().values().forEach(dataId -> blackboard.getOrCreate(
          ResourceType.DATA,
          dataId,
          id -> new DataResource(id, pitContext.getJobId()),
          pitResourceUser,
          phyDataRes -> phyDataRes.initialize(esContext.getClient(), plannerTaskId, timeout)
        )
      );
    }
    // A null data context or an empty DataId map leaves this false, so no JOB resource is
    // registered.
    if (hasDataIdsDependencies) {
      blackboard.getOrCreate(
        ResourceType.JOB, 
        pitContext.getJobId(), 
        id -> new JobResource(id, pitContext.getJobId(), plannerTaskId),
        pitResourceUser,
        jobRes -> jobRes.initialize(esContext.getClient(), esContext.getClusterService())
      );
    }
  }
}
