/*
 * Registers a job's schedule with the scheduler service as an internal action that runs on the
 * master node. Through TransportMasterNodeAction, masterOperation runs on the elected master,
 * which calls SchedulerService.register with the job id, schedule and settings. It then answers
 * with a ScheduleResponse that echoes the job id and schedule. No cluster block check is applied.
 */
package io.siren.federate.connector.action.scheduler.register;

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

public class RegisterSchedulerAction extends TransportMasterNodeAction<RegisterSchedulerRequest, ScheduleResponse> {

    /**
     * Master-side scheduler state; the register call below changes it.
     */
    private final SchedulerService schedulerService;

    @Inject
    public RegisterSchedulerAction(Settings settings,
                                   TransportService transportService,
                                   ClusterService clusterService,
                                   ThreadPool threadPool,
                                   ActionFilters actionFilters,
                                   IndexNameExpressionResolver indexNameExpressionResolver,
                                   SchedulerService schedulerService) {
        // Because the name sits under cluster:internal, this action is meant for node-to-node
        // calls, and RegisterSchedulerRequest::new reads the forwarded request.
        super(settings, "cluster:internal/federate/connector/scheduler/register", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, RegisterSchedulerRequest::new);
        this.schedulerService = schedulerService;
    }

    @Override
    protected final String executor() {
        // Master-side work runs on the connector's internal pool; final, so subclasses keep it.
        return "federate.connector.internal";
    }

    @Override
    protected ScheduleResponse newResponse() {
        // An empty response with no job id or schedule.
        return new ScheduleResponse();
    }

    @Override
    protected final void masterOperation(RegisterSchedulerRequest request, ClusterState clusterState, ActionListener<ScheduleResponse> listener)
            throws ElasticsearchException {
        // Registering runs synchronously, so the listener only gets its response after register
        // returns normally; if it throws, onResponse is skipped.
        schedulerService.register(request.getJobId(), request.getSchedule(), request.getSettings());
        // The response echoes the job id and schedule from the request, not values read back from
        // the scheduler.
        listener.onResponse(new ScheduleResponse(request.getJobId(), request.getSchedule()));
    }

    @Override
    protected ClusterBlockException checkBlock(RegisterSchedulerRequest request, ClusterState clusterState) {
        // Returning null means no cluster block ever stops a registration.
        return null;
    }
}
