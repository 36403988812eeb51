/*
 * Removes a job's schedule from the scheduler service as an internal action that runs on the
 * master node. It mirrors the register action: masterOperation on the elected master calls
 * SchedulerService.unregister with the job id and schedule, then replies with a ScheduleResponse
 * that echoes both. Unlike registration, no settings are passed. No cluster block check is
 * applied.
 */
package io.siren.federate.connector.action.scheduler.unregister;

import io.siren.federate.connector.action.scheduler.ScheduleResponse;
import io.siren.federate.connector.scheduler.SchedulerService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class UnregisterSchedulerAction extends TransportMasterNodeAction<UnregisterSchedulerRequest, ScheduleResponse> {

    /**
     * The same master-side scheduler service that registration changes, so both actions act on one
     * shared set of schedules.
     */
    private final SchedulerService schedulerService;

    @Inject
    public UnregisterSchedulerAction(Settings settings,
                                     TransportService transportService,
                                     ClusterService clusterService,
                                     ThreadPool threadPool,
                                     ActionFilters actionFilters,
                                     IndexNameExpressionResolver indexNameExpressionResolver,
                                     SchedulerService schedulerService) {
        // Internal node-to-node action; UnregisterSchedulerRequest::new reads the request
        // forwarded to the master.
        super(settings, "cluster:internal/federate/connector/scheduler/unregister", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, UnregisterSchedulerRequest::new);
        this.schedulerService = schedulerService;
    }

    @Override
    protected final String executor() {
        // Uses the same internal pool as registration, and is final so subclasses cannot move it.
        return "federate.connector.internal";
    }

    @Override
    protected ScheduleResponse newResponse() {
        // An empty response with neither a job id nor a schedule.
        return new ScheduleResponse();
    }

    @Override
    protected final void masterOperation(UnregisterSchedulerRequest request, ClusterState clusterState,
                                         ActionListener<ScheduleResponse> listener) throws ElasticsearchException {
        // The schedule is passed along with the job id, so what gets removed is decided by that
        // pair inside SchedulerService; no settings are needed.
        schedulerService.unregister(request.getJobId(), request.getSchedule());
        // Sent only after unregister returns normally, and it echoes the request's values, not
        // anything confirming a removal took place.
        listener.onResponse(new ScheduleResponse(request.getJobId(), request.getSchedule()));
    }

    @Override
    protected ClusterBlockException checkBlock(UnregisterSchedulerRequest request, ClusterState clusterState) {
        // Returning null means cluster blocks never stop an unregistration.
        return null;
    }
}
