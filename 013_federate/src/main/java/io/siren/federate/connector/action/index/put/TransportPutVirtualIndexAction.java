/*
 * Runs virtual index creates and updates on the elected master node. TransportMasterNodeAction
 * routes the IndexPutRequest there, checks cluster blocks, then calls masterOperation on the
 * management pool. The virtual index service performs the write and completes the listener with an
 * IndexPutResponse; it receives the injected MetadataCreateIndexService along with the request.
 * Writes are refused while the connector's indices index carries a write block.
 */
package io.siren.federate.connector.action.index.put;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.MetadataCreateIndexService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Creates or updates a virtual index on the master node, where the virtual index service keeps
 * the cluster metadata up to date.
 */
public class TransportPutVirtualIndexAction extends TransportMasterNodeAction<IndexPutRequest, IndexPutResponse> {

    /**
     * Node settings, read on each block check to get the name of the connector's indices index.
     */
    private final Settings settings;
    private final VirtualIndexService virtualIndexService;
    /**
     * Elasticsearch's index creation service. This class does not call it itself; it only hands it
     * to the virtual index service on every put.
     */
    private final MetadataCreateIndexService createIndexService;

    @Inject
    public TransportPutVirtualIndexAction(final Settings settings, final TransportService transportService,
                                          final ClusterService clusterService, final ThreadPool threadPool,
                                          final ActionFilters actionFilters,
                                          final IndexNameExpressionResolver indexNameExpressionResolver,
                                          final VirtualIndexService virtualIndexService,
                                          final MetadataCreateIndexService createIndexService) {
        // The constructor references rebuild the request and the response from the transport
        // stream. masterOperation runs on the management pool.
        super(IndexPutAction.NAME, transportService, clusterService, threadPool, actionFilters, IndexPutRequest::new,
                indexNameExpressionResolver, IndexPutResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.virtualIndexService = virtualIndexService;
        this.createIndexService = createIndexService;
    }

    @Override
    protected void masterOperation(final Task task, final IndexPutRequest request, final ClusterState state,
                                   final ActionListener<IndexPutResponse> listener) {
        // The request goes to the service whole, with its seqNo and primary term conditions. The
        // listener is passed through unchanged, so the service answers both successes and
        // failures.
        virtualIndexService.createIndex(createIndexService, request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(final IndexPutRequest request, final ClusterState state) {
        // The block level is WRITE because a put changes the indices index. A non-null exception
        // keeps masterOperation from running.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.indicesIndexSetting.get(settings));
    }
}
