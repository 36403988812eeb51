/*
 * Lists the virtual indices on the elected master node, on the MANAGEMENT thread pool. Before the
 * operation runs, checkBlock stops it if a READ block covers the request's indices.
 * masterOperation then asks VirtualIndexService for every virtual index and wraps the resulting
 * map in an IndexSearchResponse. The constructor references passed to super let the transport
 * layer rebuild the request and response when they cross nodes.
 */
package io.siren.federate.connector.action.index.search;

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
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Lists the virtual indices stored in the indices index.
 */
public class TransportSearchVirtualIndexAction extends TransportMasterNodeAction<IndexSearchRequest, IndexSearchResponse> {

    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportSearchVirtualIndexAction(final TransportService transportService, final ClusterService clusterService,
                                             final ThreadPool threadPool, final ActionFilters actionFilters,
                                             final IndexNameExpressionResolver indexNameExpressionResolver,
                                             final VirtualIndexService virtualIndexService) {
        // The MANAGEMENT executor runs masterOperation off the transport threads.
        super(IndexSearchAction.NAME, transportService, clusterService, threadPool, actionFilters, IndexSearchRequest::new,
                indexNameExpressionResolver, IndexSearchResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected void masterOperation(final Task task, final IndexSearchRequest request, final ClusterState state,
                                   final ActionListener<IndexSearchResponse> listener) {
        // The request's own fields are not read here, so every call lists all virtual indices.
        // listener.map wraps the map in a response, and a failure from the service reaches the
        // listener unchanged.
        virtualIndexService.listVirtualIndices(listener.map(IndexSearchResponse::new));
    }

    @Override
    protected ClusterBlockException checkBlock(final IndexSearchRequest request, final ClusterState state) {
        // A non-null exception makes the framework fail the request instead of running
        // masterOperation; null lets it proceed.
        return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, request.indices());
    }
}
