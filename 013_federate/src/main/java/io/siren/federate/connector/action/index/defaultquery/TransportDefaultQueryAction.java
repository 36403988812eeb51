/*
 * Serves default query lookups on the elected master node. TransportMasterNodeAction routes the
 * request there and rebuilds it with GetIndexRequest2's stream constructor. It then checks cluster
 * blocks and calls masterOperation on the management pool. The lookup itself is delegated to the
 * virtual index service, which completes the listener with a DefaultQueryResponse. Lookups are
 * refused while the connector's indices index carries a read block.
 */
package io.siren.federate.connector.action.index.defaultquery;

import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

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
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Resolves the default query of a virtual index.
 */
public class TransportDefaultQueryAction extends TransportMasterNodeAction<GetIndexRequest2, DefaultQueryResponse> {

    /**
     * Node settings, read on each block check to get the name of the connector's indices index.
     */
    private final Settings settings;
    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportDefaultQueryAction(final Settings settings, final TransportService transportService,
                                       final ClusterService clusterService, final ThreadPool threadPool,
                                       final ActionFilters actionFilters,
                                       final IndexNameExpressionResolver indexNameExpressionResolver,
                                       final VirtualIndexService virtualIndexService) {
        // The two constructor references rebuild the request and the response from the transport
        // stream. The executor argument makes masterOperation run on the management pool.
        super(IndexDefaultQueryAction.NAME, transportService, clusterService, threadPool, actionFilters, GetIndexRequest2::new,
                indexNameExpressionResolver, DefaultQueryResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected void masterOperation(final Task task, final GetIndexRequest2 request, final ClusterState state,
                                   final ActionListener<DefaultQueryResponse> listener) {
        // The listener is passed through unchanged, so the service alone decides how the caller is
        // answered, failures included.
        virtualIndexService.getDefaultQuery(request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(final GetIndexRequest2 request, final ClusterState state) {
        // A non-null exception keeps masterOperation from running while the block holds. The block
        // is looked up on the index named by indicesIndexSetting, not on the virtual index id in
        // the request.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.indicesIndexSetting.get(settings));
    }
}
