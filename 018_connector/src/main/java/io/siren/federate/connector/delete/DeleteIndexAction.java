/*
 * Serves the connector's delete request on the elected master node. The master-node transport base
 * class routes the request to the master, calls checkBlock first and then runs masterOperation on
 * the management thread pool. The removal itself is handed to the shared
 * VirtualIndexService.deleteIndex, which completes the listener with a DeleteResponse2.
 */
package io.siren.federate.connector.delete;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class DeleteIndexAction extends TransportMasterNodeAction<DeleteRequest2, DeleteResponse2> {

    private final VirtualIndexService indexService;

    @Inject
    public DeleteIndexAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final VirtualIndexService indexService) {
        // The action name is the key under which this handler is registered and looked up on the
        // transport layer. DeleteRequest2::new is the reader that rebuilds incoming requests, so
        // masterOperation always receives a DeleteRequest2.
        super(settings, "indices:admin/federate/connector/delete", transportService, clusterService, threadPool,
                actionFilters, indexNameExpressionResolver, DeleteRequest2::new);
        this.indexService = indexService;
    }

    @Override
    protected String executor() {
        // Runs the master-side work off the transport threads, on the management pool.
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected DeleteResponse2 newResponse() {
        // Blank response the base class fills when it reads the result back from the master.
        return new DeleteResponse2();
    }

    @Override
    protected void masterOperation(final DeleteRequest2 request, final ClusterState state,
            final ActionListener<DeleteResponse2> listener) throws ElasticsearchException {
        this.indexService.deleteIndex(request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(final DeleteRequest2 request, final ClusterState state) {
        // Checks for a WRITE block on the index named by VIRTUAL_INDEX_SETTING in node settings,
        // not on any index named in the request. A null result lets the delete go ahead.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE,
                ConnectorSettings.VIRTUAL_INDEX_SETTING.get(this.settings));
    }

}
