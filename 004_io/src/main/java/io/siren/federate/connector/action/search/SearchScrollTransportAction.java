/*
 * Serves scroll-continuation requests against virtual indices. It unwraps the SearchScrollRequest
 * from VirtualIndexSearchScrollRequest and asks VirtualIndexService for the next page, which
 * reaches the listener as a SearchResponse. Work runs on the calling thread and is refused while
 * the configured index has a read block. The two executeOnNode variants differ only in whether a
 * cancellable task reaches the service.
 */
package io.siren.federate.connector.action.search;

import io.siren.federate.connector.action.AbstractVirtualIndexTransportAction;
import io.siren.federate.connector.config.ConfigRegistry;
import io.siren.federate.connector.index.VirtualIndexService;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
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

public class SearchScrollTransportAction extends
        AbstractVirtualIndexTransportAction<VirtualIndexSearchScrollRequest, SearchResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public SearchScrollTransportAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            VirtualIndexService virtualIndexService) {

        // Requests under this action name are decoded with VirtualIndexSearchScrollRequest::new,
        // which reads the inner request as a FederateScrollRequest.
        super(settings, "indices:data/read/federate/connector/scroll", transportService, clusterService, actionFilters,
                VirtualIndexSearchScrollRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executor() {
        // SAME runs the scroll on the receiving thread, so blocking work inside scroll holds that
        // thread up.
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlock(VirtualIndexSearchScrollRequest request, ClusterState state) {
        // Returns an exception when the index mapped in ConfigRegistry.indexMap has a READ block,
        // and null otherwise, in which case the scroll proceeds.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConfigRegistry.indexMap.get(indexName));
    }

    @Override
    protected SearchResponse readResponse(StreamInput in) throws IOException {
        // Decodes the page of hits that a remote node returns for this action.
        return new SearchResponse(in);
    }

    @Override
    protected void executeOnNode(VirtualIndexSearchScrollRequest searchRequest, ActionListener<SearchResponse> listener) {
        // With no task available, null is passed, so the scroll runs with no task to observe for
        // cancellation.
        virtualIndexService.scroll(searchRequest.getInnerRequest(), listener, null);
    }

    @Override
    protected void executeOnNode(VirtualIndexSearchScrollRequest request, ActionListener<SearchResponse> listener, Task esTask) {
        // The cast throws ClassCastException unless the framework created a CancellableTask.
        // VirtualIndexSearchScrollRequest.createTask supplies the task for this action.
        virtualIndexService.scroll(request.getInnerRequest(), listener, (CancellableTask) esTask);
    }
}
