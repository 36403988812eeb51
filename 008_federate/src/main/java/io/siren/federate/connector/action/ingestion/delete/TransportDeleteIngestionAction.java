/*
 * Deletes a stored ingestion by id on the master node. The request's id, seqNo and primary term go
 * unchanged to IngestionManager.delete, which answers the listener with a
 * DeleteConfigDocumentResponse. Before the master operation runs, checkBlock looks for a WRITE
 * block on the ingestions index named in node settings. The work runs on the management thread
 * pool.
 */
package io.siren.federate.connector.action.ingestion.delete;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentRequest;
import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.ingestion.IngestionManager;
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
 * Deletes a stored ingestion on the master node.
 */
public class TransportDeleteIngestionAction extends TransportMasterNodeAction<DeleteConfigDocumentRequest, DeleteConfigDocumentResponse> {

    /**
     * Read on each checkBlock call to resolve the ingestions index name.
     */
    private final Settings settings;
    /**
     * Performs the delete and answers the listener; this action adds no logic of its own around
     * it.
     */
    private final IngestionManager ingestionService;

    @Inject
    public TransportDeleteIngestionAction(final Settings settings, final TransportService transportService,
                                          final ClusterService clusterService, final ThreadPool threadPool,
                                          final ActionFilters actionFilters,
                                          final IndexNameExpressionResolver indexNameExpressionResolver,
                                          final IngestionManager ingestionService) {
        // DeleteConfigDocumentRequest::new and DeleteConfigDocumentResponse::new read the request
        // and the response off the wire. The MANAGEMENT executor runs masterOperation.
        super(IngestionDeleteActions.NAME, transportService, clusterService, threadPool, actionFilters,
                DeleteConfigDocumentRequest::new, indexNameExpressionResolver, DeleteConfigDocumentResponse::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.ingestionService = ingestionService;
    }

    @Override
    protected void masterOperation(final Task task, final DeleteConfigDocumentRequest request, final ClusterState state,
                                   final ActionListener<DeleteConfigDocumentResponse> listener) {
        // The listener is passed straight through, so both success and failure come from the
        // manager.
        ingestionService.delete(request.getId(), request.getIfSeqNo(), request.getIfPrimaryTerm(), listener);
    }

    @Override
    protected ClusterBlockException checkBlock(final DeleteConfigDocumentRequest request, final ClusterState state) {
        // A non-null result, a WRITE block on the ingestions index, stops the master operation
        // from running under this cluster state; null lets it run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.ingestionsIndexSetting.get(settings));
    }
}
