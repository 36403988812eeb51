/*
 * Binds the generic config document get action to ingestions. IngestionManager supplies the
 * documents, and IngestionGetResponse::new reads responses off the wire. newItem wraps each id and
 * its ingestion into an IngestionGetResponse. checkBlock reports a READ block on the ingestions
 * index.
 */
package io.siren.federate.connector.action.ingestion.get;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetTransportAction;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionManager;
import io.siren.federate.connector.ingestion.IngestionProperties;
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
 * Gets a stored ingestion, without its passwords.
 */
public class TransportGetIngestionAction
        extends ConfigDocumentGetTransportAction<IngestionDocument, IngestionProperties, IngestionGetResponse> {

    @Inject
    public TransportGetIngestionAction(final Settings settings, final TransportService transportService,
                                       final ClusterService clusterService, final ThreadPool threadPool,
                                       final ActionFilters actionFilters,
                                       final IndexNameExpressionResolver indexNameExpressionResolver,
                                       final IngestionManager ingestionService) {
        // IngestionGetResponse::new is the stream reader for responses, so it must agree with the
        // readItem and writeItem format of IngestionGetResponse.
        super(settings, IngestionGetActions.NAME, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, ingestionService, IngestionGetResponse::new);
    }

    @Override
    protected IngestionGetResponse newItem(final String id, final IngestionDocument ingestion) {
        // The ingestion is marked @Nullable in the IngestionGetResponse constructor, so an id may
        // be wrapped without a document.
        return new IngestionGetResponse(id, ingestion);
    }

    @Override
    protected ClusterBlockException checkBlock(final ConfigDocumentGetRequest request, final ClusterState state) {
        // Checks the READ level here, where the delete and encrypt actions check WRITE. The index
        // name comes from node settings on each call.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.ingestionsIndexSetting.get(settings));
    }
}
