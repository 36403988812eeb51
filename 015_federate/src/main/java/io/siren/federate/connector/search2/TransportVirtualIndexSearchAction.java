/*
 * Runs searches against a virtual index by plugging VirtualIndexSearchRequest and
 * VirtualIndexSearchResponse into JdbcRandomNodeAction. A READ block on the index named by
 * ConnectorSettings.indicesIndexSetting refuses the request. Otherwise the request and its
 * listener are handed to VirtualIndexService.search, either alone or together with the task as a
 * CancellableTask. Replies are decoded with VirtualIndexSearchResponse's stream constructor.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportVirtualIndexSearchAction extends JdbcRandomNodeAction<VirtualIndexSearchRequest, VirtualIndexSearchResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportVirtualIndexSearchAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final VirtualIndexService virtualIndexService) {
        // SearchAction2.ACTION_NAME routes requests here, and VirtualIndexSearchRequest::new
        // decodes them: the parent fields, then the inner SearchRequest, then the optional
        // RequestContext.
        super(settings,
                SearchAction2.ACTION_NAME,
                transportService,
                clusterService,
                actionFilters,
                VirtualIndexSearchRequest::new,
                threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // The search blocks while the datasource answers, so it runs on the search pool.
        return ThreadPool.Names.SEARCH;
    }

    @Override
    protected ClusterBlockException checkBlocks(final VirtualIndexSearchRequest request, final ClusterState state) {
        // The index tested comes from ConnectorSettings.indicesIndexSetting, whatever indices the
        // request targets. A non-null exception fails the search.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indicesIndexSetting.get(settings));
    }

    @Override
    protected VirtualIndexSearchResponse readResponse(final StreamInput in) throws IOException {
        // Its read order must mirror VirtualIndexSearchResponse.writeTo.
        return new VirtualIndexSearchResponse(in);
    }

    @Override
    protected void executeRequest(final VirtualIndexSearchRequest request,
            final ActionListener<VirtualIndexSearchResponse> listener) {
        // Overload without a task, so the service gets no handle to watch for cancellation.
        virtualIndexService.search(request, listener);
    }

    @Override
    protected void executeRequest(final VirtualIndexSearchRequest request,
            final ActionListener<VirtualIndexSearchResponse> listener,
            final Task esTask) {
        // The cast assumes the registered task is a CancellableTask. Any other task type makes
        // this throw ClassCastException before the search starts.
        virtualIndexService.search(request, listener, (CancellableTask)esTask);
    }
}
