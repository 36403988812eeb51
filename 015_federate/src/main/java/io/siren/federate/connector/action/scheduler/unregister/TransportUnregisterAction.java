/*
 * Master-node handler for the unregister action, the counterpart of registration. Each request is
 * forwarded to the elected master, where the job identified by id and type is removed from the
 * scheduler service and a JobResponse echoing that id and type is sent back. Readers, response
 * type and the federate.connector.internal executor are set in the constructor, and block checks
 * go through an overridable hook.
 */
package io.siren.federate.connector.action.scheduler.unregister;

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

public class TransportUnregisterAction extends TransportMasterNodeAction<UnregisterRequest, JobResponse> {

    private final FederateSchedulerService schedulerService;

    @Inject
    public TransportUnregisterAction(TransportService transportService, ClusterService clusterService,
            ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            FederateSchedulerService schedulerService) {
        // UnregisterRequest::new and JobResponse::new decode the request and the master's reply
        // from the transport stream.
        super(UnregisterAction.NAME, transportService, clusterService, threadPool, actionFilters, UnregisterRequest::new,
                indexNameExpressionResolver, JobResponse::new, threadPool.executor("federate.connector.internal"));
        this.schedulerService = schedulerService;
    }

    @Override
    protected void masterOperation(Task task, UnregisterRequest request, ClusterState state, ActionListener<JobResponse> listener) throws Exception {
        doMasterOperation(request, state, listener);
    }

    protected final void doMasterOperation(UnregisterRequest request, ClusterState state, ActionListener<JobResponse> listener)
            throws ElasticsearchException {
        // Only id and type are passed to the scheduler; the response is sent after unscheduleJob
        // returns, so a failure there propagates rather than being reported as success.
        schedulerService.unscheduleJob(request.getJobId(), request.getJobType());
        listener.onResponse(new JobResponse(request.getJobId(), request.getJobType()));
    }

    @Override
    protected ClusterBlockException checkBlock(UnregisterRequest request, ClusterState state) {
        return checkRequestBlock(request, state);
    }

    /**
     * A null result means no cluster block prevents unregistering; subclasses may override this.
     */
    protected ClusterBlockException checkRequestBlock(UnregisterRequest request, ClusterState state) {
        return null;
    }

}
