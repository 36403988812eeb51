/*
 * Handles a request to remove a scheduled job on the elected master node. masterOperation passes
 * the request's id and job type to the shared SchedulerService, then answers with a response that
 * echoes both values. When a request arrives on another node, the TransportMasterNodeAction base
 * class forwards it to the master and uses read to decode the master's reply.
 */
package io.siren.federate.connector.action.scheduler.unregister;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.connector.action.scheduler.UnregisterSchedulerResponse;
import io.siren.federate.connector.scheduler.SchedulerService;

public class TransportUnregisterSchedulerAction extends TransportMasterNodeAction<UnregisterSchedulerRequest, UnregisterSchedulerResponse> {

    /**
     * Injected service that holds the scheduled jobs. It is the only state this action uses, and
     * the action itself keeps nothing between calls.
     */
    private final SchedulerService schedulerService;

    @Inject
    public TransportUnregisterSchedulerAction(TransportService transportService, ClusterService clusterService,
                                              ThreadPool threadPool, ActionFilters actionFilters,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              SchedulerService schedulerService) {
        // Callers reach this handler through the action name given here. Incoming requests are
        // decoded with UnregisterSchedulerRequest::new.
        super("cluster:internal/federate/connector/scheduler/unregister", transportService, clusterService, threadPool, actionFilters,
                UnregisterSchedulerRequest::new, indexNameExpressionResolver);
        this.schedulerService = schedulerService;
    }

    @Override
    final protected String executor() {
        // Master-side work runs on this named thread pool instead of the transport thread. The
        // name must match a pool the ThreadPool knows.
        return "federate.connector.internal";
    }

    @Override
    protected UnregisterSchedulerResponse read(StreamInput in) throws IOException {
        // Rebuilds the reply a master node sends back, so a non-master caller gets the same
        // response type.
        return new UnregisterSchedulerResponse(in);
    }

    @Override
    final protected void masterOperation(UnregisterSchedulerRequest request, ClusterState state,
                                         ActionListener<UnregisterSchedulerResponse> listener) throws ElasticsearchException {
        // The response is sent only after unregister returns. If unregister throws, onResponse is
        // never reached.
        schedulerService.unregister(request.getId(), request.getJobType());
        listener.onResponse(new UnregisterSchedulerResponse(request.getId(), request.getJobType()));
    }

    @Override
    protected ClusterBlockException checkBlock(UnregisterSchedulerRequest request, ClusterState state) {
        // Returning null means no cluster block can stop the unregister, so it runs even while the
        // cluster has read or write blocks.
        return null;
    }
}
