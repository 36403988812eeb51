/*
 * Registers the cluster-level encrypt action for ingestion configuration documents on top of a
 * shared config-encryption base action, which receives the ingestion service. This subclass adds
 * only the block check, which ties the action to the ingestion index.
 */
package io.siren.federate.connector.ingestion.encrypt;

import io.siren.federate.connector.actions.encryption.AbstractConfigEncryptionAction;
import io.siren.federate.connector.actions.encryption.DatasourceEncryptRequest;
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

public class TransportEncryptIngestion extends AbstractConfigEncryptionAction<DecryptedIngestion> {

    @Inject
    public TransportEncryptIngestion(Settings settings, TransportService transportService, ClusterService clusterService,
                                     ThreadPool threadPool, ActionFilters actionFilters,
                                     IndexNameExpressionResolver indexNameExpressionResolver,
                                     IngestionService ingestionInterface) {
        // The name string identifies this action on the transport layer, and it must differ from
        // every other registered action, including the ingestion delete and get actions.
        super(settings, "cluster:admin/federate/connector/ingestion/encrypt", transportService, clusterService, threadPool, actionFilters,
              indexNameExpressionResolver, ingestionInterface);
    }

    @Override
    protected ClusterBlockException checkBlock(DatasourceEncryptRequest request, ClusterState state) {
        // The check uses the WRITE level, as delete does, so any write block on the ingestion
        // index named by INGESTION_INDEX in the node settings stops encryption. A null result
        // means there is no block and lets it run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.INGESTION_INDEX.get(nodeSettings));
    }

}
