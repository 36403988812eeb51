/*
 * Handles search lock creation by filling in the hooks of JdbcRandomNodeAction. A request is
 * refused when the connector's configured index carries a READ block, replies are rebuilt from the
 * stream as CreateSearchLockResponse, and the work itself goes with its listener to
 * VirtualIndexService.createSearchLock. Apart from the injected service, it holds no state.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.LockCreateRequest;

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
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportLockCreateAction extends JdbcRandomNodeAction<LockCreateRequest, CreateSearchLockResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportLockCreateAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final VirtualIndexService virtualIndexService) {
        // Registering under LockCreateAction.ACTION_NAME sends LockCreateAction.INSTANCE requests
        // here, and LockCreateRequest::new decodes incoming request bytes.
        super(settings,
                LockCreateAction.ACTION_NAME,
                transportService,
                clusterService,
                actionFilters,
                LockCreateRequest::new,
                threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // SAME runs the step on the calling thread instead of a pool, because the step only
        // forwards to the service.
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlocks(final LockCreateRequest request, final ClusterState state) {
        // A non-null exception rejects the request. The index checked comes from
        // ConnectorSettings.INDEX_NAME_SETTING, not from the request, so every lock creation is
        // gated on that one index.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                (String) ConnectorSettings.INDEX_NAME_SETTING.get(settings));
    }

    @Override
    protected CreateSearchLockResponse readResponse(final StreamInput in) throws IOException {
        // Must read fields in the same order that CreateSearchLockResponse writes them.
        return new CreateSearchLockResponse(in);
    }

    @Override
    protected void executeRequest(final LockCreateRequest request,
            final ActionListener<CreateSearchLockResponse> listener) {
        // The listener is passed on unchanged, so completing it is left to VirtualIndexService.
        virtualIndexService.createSearchLock(request, listener);
    }
}
