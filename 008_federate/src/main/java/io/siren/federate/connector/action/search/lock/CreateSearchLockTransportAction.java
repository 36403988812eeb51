/*
 * Serves create-search-lock requests by handing each one to the virtual index service's
 * point-in-time creation, together with the caller's listener. Before the request runs, a READ
 * block on the configured datasources index can reject it. Responses that arrive from another node
 * are rebuilt from the stream.
 */
package io.siren.federate.connector.action.search.lock;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.ConnectorTransportAction;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class CreateSearchLockTransportAction
        extends ConnectorTransportAction<CreateLockRequest, CreateLockResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public CreateSearchLockTransportAction(Settings settings,
                                           TransportService transportService,
                                           ClusterService clusterService,
                                           ThreadPool threadPool,
                                           ActionFilters actionFilters,
                                           VirtualIndexService virtualIndexService) {
        super(settings, CreateSearchLockAction.NAME, transportService, clusterService, actionFilters, CreateLockRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected ExecutorService executor(ThreadPool threadPool) {
        // The direct executor runs the handler on the calling thread with no pool hop, so any
        // blocking inside the service call holds that thread.
        return EsExecutors.DIRECT_EXECUTOR_SERVICE;
    }

    @Override
    protected ClusterBlockException checkBlock(CreateLockRequest request, ClusterState state) {
        // Checks the READ level against the index named by the datasources setting, which is read
        // from this action's settings on each check. A non-null exception stops the request and a
        // null result lets it run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected CreateLockResponse readResponse(StreamInput in) throws IOException {
        // Rebuilds the response from the wire through its stream constructor.
        return new CreateLockResponse(in);
    }

    @Override
    protected void doExecute(CreateLockRequest request, ActionListener<CreateLockResponse> listener) {
        // The listener is passed on unchanged, so the service alone completes it.
        virtualIndexService.createPointInTime(request, listener);
    }
}
