/*
 * Handles the PUT ingestion transport action registered under
 * "cluster:admin/federate/connector/ingestion/put". It gives DocumentCreateAction the ingestion
 * service and a factory for empty requests, and implements two hooks. buildDocument maps a parsed
 * request to a DecryptedIngestion. checkBlock refuses the operation while the connector index has
 * a write block.
 */
package io.siren.federate.connector.ingestion.put;

import io.siren.federate.connector.document.create.DocumentCreateAction;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Implementation for the PUT ingestion action.
 */
public class TransportPutIngestionAction extends DocumentCreateAction<DecryptedIngestion, IngestionPutRequest> {

    @Inject
    public TransportPutIngestionAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                       ThreadPool threadPool, ActionFilters actionFilters,
                                       IndexNameExpressionResolver indexNameExpressionResolver, IngestionService ingestionService) {
        // IngestionPutRequest::new is the no-arg constructor, so every new request starts with
        // null properties.
        super(settings, "cluster:admin/federate/connector/ingestion/put", transportService, clusterService, threadPool,
                actionFilters, indexNameExpressionResolver, ingestionService, IngestionPutRequest::new);
    }

    @Override
    protected DecryptedIngestion buildDocument(IngestionPutRequest request) {
        // The document takes the id, parsed properties and version straight from the request. The
        // properties are null if neither parseSource nor the setter ran, a case validate reports.
        return new DecryptedIngestion(request.getId(), request.getIngestionProperties(), request.getVersion());
    }

    @Override
    protected ClusterBlockException checkBlock(IngestionPutRequest request, ClusterState state) {
        // WRITE is the level checked because storing an ingestion writes to the connector index.
        // ClusterBlocks returns null when that index is not blocked, which lets the action
        // proceed.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.INDEX_NAME.get(settings));
    }

}
