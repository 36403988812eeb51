/*
 * Binds the generic config document encrypt action to ingestions. It registers under the ingestion
 * encrypt name, uses IngestionManager as the document service, and guards the run with a WRITE
 * block check on the ingestions index. The encryption itself is done by the parent class with the
 * manager given here.
 */
package io.siren.federate.connector.action.ingestion.encrypt;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptRequest;
import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptTransportAction;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionManager;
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
 * Encrypts the credentials of a stored ingestion with the connector secret key.
 */
public class TransportEncryptIngestionAction extends ConfigDocumentEncryptTransportAction<IngestionDocument> {

    @Inject
    public TransportEncryptIngestionAction(final Settings settings, final TransportService transportService,
                                           final ClusterService clusterService, final ThreadPool threadPool,
                                           final ActionFilters actionFilters,
                                           final IndexNameExpressionResolver indexNameExpressionResolver,
                                           final IngestionManager ingestionService) {
        // settings is handed to the parent and read back through the inherited field in
        // checkBlock.
        super(settings, IngestionEncryptActions.NAME, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, ingestionService);
    }

    @Override
    protected ClusterBlockException checkBlock(final ConfigDocumentEncryptRequest request, final ClusterState state) {
        // The ingestions index name is resolved from node settings on each call. A WRITE block on
        // that index returns an exception, which keeps the encryption from running; null lets it
        // proceed.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.ingestionsIndexSetting.get(settings));
    }
}
