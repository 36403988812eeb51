/*
 * Runs datasource deletes on the elected master, on the management thread pool. The framework
 * first calls checkBlock with the cluster state. When no write block covers the datasources index,
 * it calls masterOperation, which hands the id and the concurrency guard to the DataSourceStore,
 * and the store completes the listener. The request and response readers passed to the superclass
 * let the action forward a request from another node and decode the reply.
 */
package io.siren.federate.connector.action.configdocument.delete;

import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.settings.ConnectorSettings;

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
 * Deletes a stored datasource on the master node.
 */
public class TransportDeleteConfigDocumentAction extends TransportMasterNodeAction<DeleteConfigDocumentRequest, DeleteConfigDocumentResponse> {

    /**
     * Kept for checkBlock, which reads the datasources index name from it on each call.
     */
    private final Settings settings;
    private final DataSourceStore datasourceService;

    @Inject
    public TransportDeleteConfigDocumentAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                               ThreadPool threadPool, ActionFilters actionFilters,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               DataSourceStore datasourceService) {
        super(DeleteConfigDocumentAction.NAME, transportService, clusterService, threadPool, actionFilters,
                DeleteConfigDocumentRequest::new, indexNameExpressionResolver, DeleteConfigDocumentResponse::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.datasourceService = datasourceService;
    }

    @Override
    protected void masterOperation(Task task, DeleteConfigDocumentRequest request, ClusterState state,
                                   ActionListener<DeleteConfigDocumentResponse> listener) {
        // The listener goes straight to the store, so both success and failure come from there and
        // nothing here changes the response.
        datasourceService.delete(request.getId(), request.getIfSeqNo(), request.getIfPrimaryTerm(), listener);
    }

    @Override
    protected ClusterBlockException checkBlock(DeleteConfigDocumentRequest request, ClusterState state) {
        // Returns null when the index has no write-level block, which lets the delete go ahead.
        // Otherwise the returned exception fails the request before masterOperation runs.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }
}
