/*
 * Master-node handler for the register action. TransportMasterNodeAction forwards each request to
 * the elected master, where masterOperation hands the job id, type and schedule to the scheduler
 * service and then answers with a JobResponse naming the same job. Request and response readers
 * and the executor are fixed in the constructor, and block checking is routed through an
 * overridable hook.
 */
package io.siren.federate.connector.action.scheduler.register;

import io.siren.federate.connector.action.scheduler.JobResponse;
import io.siren.federate.connector.scheduler.FederateSchedulerService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportRegisterAction extends TransportMasterNodeAction<RegisterRequest, JobResponse> {

    private final FederateSchedulerService schedulerService;

    @Inject
    public TransportRegisterAction(TransportService transportService,
                                   ClusterService clusterService,
                                   ThreadPool threadPool,
                                   ActionFilters actionFilters,
                                   IndexNameExpressionResolver indexNameExpressionResolver,
                                   FederateSchedulerService schedulerService) {
        // The readers decode incoming requests and the master's replies; work runs on the executor
        // named federate.connector.internal, which the thread pool must provide.
        super(RegisterAction.NAME, transportService, clusterService, threadPool, actionFilters, RegisterRequest::new,
                indexNameExpressionResolver, JobResponse::new, threadPool.executor("federate.connector.internal"));
        this.schedulerService = schedulerService;
    }

    @Override
    protected void masterOperation(Task task, RegisterRequest request, ClusterState state, ActionListener<JobResponse> listener) throws Exception {
        doMasterOperation(request, state, listener);
    }

    protected final void doMasterOperation(RegisterRequest request, ClusterState state, ActionListener<JobResponse> listener)
            throws ElasticsearchException {
        // The listener is answered only after scheduleJob returns, so an exception thrown by the
        // scheduler propagates out instead of producing a response.
        schedulerService.scheduleJob(request.getJobId(), request.getJobType(), request.getSchedule());
        listener.onResponse(new JobResponse(request.getJobId(), request.getJobType()));
    }

    @Override
    protected ClusterBlockException checkBlock(RegisterRequest request, ClusterState state) {
        return checkRequestBlock(request, state);
    }

    /**
     * Returning null means no cluster block stops registration; subclasses may override this to
     * impose one.
     */
    protected ClusterBlockException checkRequestBlock(RegisterRequest request, ClusterState state) {
        return null;
    }
}
