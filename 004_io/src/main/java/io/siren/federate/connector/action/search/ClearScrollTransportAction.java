/*
 * Serves clear-scroll requests against virtual indices. The wrapped ClearScrollRequest is
 * unwrapped and handed to VirtualIndexService, which completes the listener. The action runs on
 * the calling thread and refuses work while the index found in ConfigRegistry.indexMap has a read
 * block. Both executeOnNode variants make the same call, and the task argument is not passed on.
 */
package io.siren.federate.connector.action.search;

import io.siren.federate.connector.action.AbstractVirtualIndexTransportAction;
import io.siren.federate.connector.config.ConfigRegistry;
import io.siren.federate.connector.index.VirtualIndexService;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class ClearScrollTransportAction extends
        AbstractVirtualIndexTransportAction<VirtualIndexClearScrollRequest, ClearScrollResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public ClearScrollTransportAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            VirtualIndexService virtualIndexService) {

        // Uses the shared constant, so the registered name matches the one that
        // ClearScrollAction.INSTANCE carries.
        super(settings, ClearScrollAction.NAME, transportService, clusterService, actionFilters,
                VirtualIndexClearScrollRequest::new, threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executor() {
        // SAME keeps execution on the thread that received the request, so any blocking inside
        // clearScroll holds up that thread.
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlock(VirtualIndexClearScrollRequest request, ClusterState state) {
        // Looks up the index name in ConfigRegistry.indexMap. It returns a block exception when
        // that index has a READ-level block, or null otherwise.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConfigRegistry.indexMap.get(indexName));
    }

    @Override
    protected ClearScrollResponse readResponse(StreamInput in) throws IOException {
        // Decodes the ClearScrollResponse that a remote node sends back for this action.
        return new ClearScrollResponse(in);
    }

    @Override
    protected void executeOnNode(VirtualIndexClearScrollRequest request, ActionListener<ClearScrollResponse> listener) {
        // The inner ClearScrollRequest is passed through unchanged, and VirtualIndexService is
        // responsible for calling the listener.
        virtualIndexService.clearScroll(request.getInnerRequest(), listener);
    }

    @Override
    protected void executeOnNode(VirtualIndexClearScrollRequest request, ActionListener<ClearScrollResponse> listener, Task esTask) {
        // Same call as the two-argument form. The cluster task is dropped here, unlike in the
        // scroll action, so clearScroll never sees it.
        virtualIndexService.clearScroll(request.getInnerRequest(), listener);
    }
}
