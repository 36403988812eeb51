/*
 * Handles the cluster-level delete action for ingestion configuration documents. It passes the
 * node settings, transport plumbing and ingestion service to a shared config-document base action.
 * Its only logic of its own is the block check, which refuses the request while the ingestion
 * index is write-blocked.
 */
package io.siren.federate.connector.ingestion.delete;

import io.siren.federate.connector.transport.datasource.ConfigDocumentTransportAction;
import io.siren.federate.connector.transport.datasource.DatasourceRequest;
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

public class TransportDeleteIngestion extends ConfigDocumentTransportAction<DecryptedIngestion> {

    @Inject
    public TransportDeleteIngestion(Settings settings, TransportService transportService,
                                    ClusterService clusterService, ThreadPool threadPool,
                                    ActionFilters actionFilters,
                                    IndexNameExpressionResolver indexNameExpressionResolver,
                                    IngestionService ingestionInterface) {
        // The action name string is what this handler is registered and called under. The
        // ingestion service is handed to the base action unchanged.
        super(settings, "cluster:admin/federate/connector/ingestion/delete", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, ingestionInterface
        );
    }

    @Override
    protected ClusterBlockException checkBlock(DatasourceRequest request, ClusterState state) {
        // Deleting changes the ingestion index, so a WRITE-level block on the index named by the
        // INGESTION_INDEX setting yields an exception that stops the request. With no such block,
        // indexBlockedException returns null and the delete goes ahead.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.INGESTION_INDEX.get(nodeSettings));
    }

}
