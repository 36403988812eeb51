/*
 * Runs searches against virtual indices. Each VirtualIndexSearchRequest is passed whole to
 * VirtualIndexService, which answers the listener with a VirtualIndexSearchResponse holding the
 * search result, its timing and an optional plan. Work runs on the calling thread. A READ block on
 * the index named by the connector indices setting stops the request before the service is
 * reached. When a task exists, it is handed over as a CancellableTask so the service can react to
 * cancellation.
 */
package io.siren.federate.connector.action.search;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.ConnectorTransportAction;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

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
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class SearchTransportAction extends ConnectorTransportAction<VirtualIndexSearchRequest, VirtualIndexSearchResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public SearchTransportAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            VirtualIndexService virtualIndexService) {

        // Incoming requests are decoded with VirtualIndexSearchRequest::new, which also rebuilds
        // the cached index list from the decoded search request.
        super(settings, "indices:data/read/federate/connector/search", transportService, clusterService, actionFilters,
                VirtualIndexSearchRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected ExecutorService executor(ThreadPool threadPool) {
        // Runs on the calling thread, so search must hand any blocking work elsewhere.
        return EsExecutors.DIRECT_EXECUTOR_SERVICE;
    }

    @Override
    protected ClusterBlockException checkBlock(VirtualIndexSearchRequest searchRequest, ClusterState state) {
        // Reads the index name from the node settings through
        // ConnectorSettings.indicesIndexSetting on every check. It returns an exception if that
        // index has a READ block, otherwise null.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.indicesIndexSetting.get(settings));
    }

    @Override
    protected VirtualIndexSearchResponse readResponse(StreamInput in) throws IOException {
        // Rebuilds the response from the stream in the order that
        // VirtualIndexSearchResponse.writeTo writes it.
        return new VirtualIndexSearchResponse(in);
    }

    @Override
    protected void doExecute(VirtualIndexSearchRequest searchRequest, ActionListener<VirtualIndexSearchResponse> listener) {
        // With no task, the service gets only the request and the listener.
        virtualIndexService.search(searchRequest, listener);
    }

    @Override
    protected void doExecute(VirtualIndexSearchRequest request, ActionListener<VirtualIndexSearchResponse> listener, Task esTask) {
        // The cast throws ClassCastException if the framework supplied a task that is not a
        // CancellableTask. The request's createTask makes a FederateCancellableNodeTask.
        virtualIndexService.search(request, listener, (CancellableTask) esTask);
    }
}
