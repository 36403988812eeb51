/*
 * Handles search lock release through the same JdbcRandomNodeAction hooks as lock creation. A READ
 * block on the connector's configured index stops the request, a reply is decoded as
 * ReleaseSearchLockResponse, and the release itself is delegated with its listener to
 * VirtualIndexService.releaseSearchLock. The injected service is its only state.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;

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

public class TransportLockReleaseAction
        extends JdbcRandomNodeAction<LockReleaseRequest, ReleaseSearchLockResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportLockReleaseAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final VirtualIndexService virtualIndexService) {
        // Binds this handler to LockReleaseAction.ACTION_NAME, and LockReleaseRequest::new
        // rebuilds requests that arrive over the transport layer.
        super(settings,
                LockReleaseAction.ACTION_NAME,
                transportService,
                clusterService,
                actionFilters,
                LockReleaseRequest::new,
                threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // SAME keeps execution on the invoking thread, because the only work done here is handing
        // off to the service.
        return ThreadPool.Names.SAME;
    }

    @Override
    protected ClusterBlockException checkBlocks(final LockReleaseRequest request, final ClusterState state) {
        // Returns null when the index named by ConnectorSettings.INDEX_NAME_SETTING has no READ
        // block. Otherwise the exception fails the release before the service is reached.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                (String) ConnectorSettings.INDEX_NAME_SETTING.get(settings));
    }

    @Override
    protected ReleaseSearchLockResponse readResponse(final StreamInput in) throws IOException {
        // Reads fields in the order that ReleaseSearchLockResponse writes them.
        return new ReleaseSearchLockResponse(in);
    }

    @Override
    protected void executeRequest(final LockReleaseRequest request,
            final ActionListener<ReleaseSearchLockResponse> listener) {
        // The release outcome reaches the caller only through the listener that the service
        // completes.
        virtualIndexService.releaseSearchLock(request, listener);
    }
}
