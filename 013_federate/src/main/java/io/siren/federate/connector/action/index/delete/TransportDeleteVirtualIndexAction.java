/*
 * Runs virtual index deletes on the elected master node. TransportMasterNodeAction routes the
 * request there and rebuilds it with DeleteIndexRequest2's stream constructor. It then checks
 * cluster blocks and calls masterOperation on the management pool. The delete itself is done by
 * the virtual index service, which completes the listener with a DeleteIndexResponse. Deletes are
 * refused while the connector's indices index carries a write block.
 */
package io.siren.federate.connector.action.index.delete;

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
 * Deletes a virtual index on the master node, where the virtual index service keeps the cluster
 * metadata up to date.
 */
public class TransportDeleteVirtualIndexAction extends TransportMasterNodeAction<DeleteIndexRequest2, DeleteIndexResponse> {

    /**
     * Node settings, read on each block check to get the name of the connector's indices index.
     */
    private final Settings settings;
    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportDeleteVirtualIndexAction(final Settings settings, final TransportService transportService,
                                             final ClusterService clusterService, final ThreadPool threadPool,
                                             final ActionFilters actionFilters,
                                             final IndexNameExpressionResolver indexNameExpressionResolver,
                                             final VirtualIndexService virtualIndexService) {
        // The constructor references rebuild the request and the response from the transport
        // stream. masterOperation runs on the management pool.
        super(IndexDeleteAction.NAME, transportService, clusterService, threadPool, actionFilters, DeleteIndexRequest2::new,
                indexNameExpressionResolver, DeleteIndexResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected void masterOperation(final Task task, final DeleteIndexRequest2 request, final ClusterState state,
                                   final ActionListener<DeleteIndexResponse> listener) {
        // The request goes to the service whole, seqNo and primary term conditions included. The
        // listener is passed through unchanged, so successes and failures both come from the
        // service.
        virtualIndexService.deleteIndex(request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(final DeleteIndexRequest2 request, final ClusterState state) {
        // The block level is WRITE, unlike the READ check in the get actions, because a delete
        // changes the indices index. A non-null exception keeps masterOperation from running.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.indicesIndexSetting.get(settings));
    }
}
