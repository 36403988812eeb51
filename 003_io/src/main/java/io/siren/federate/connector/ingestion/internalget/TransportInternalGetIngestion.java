/*
 * Serves the internal counterpart of the ingestion get, built on a shared internal-config base
 * that receives the ingestion service. It mirrors the public get action, with the same READ block
 * rule and the same pair of response factories. Its replies are InternalGetIngestionResponse
 * rather than GetIngestionResponse, and it is registered under a cluster:internal name instead of
 * cluster:admin.
 */
package io.siren.federate.connector.ingestion.internalget;

import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.actions.internal.AbstractInternalConfigAction;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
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

public class TransportInternalGetIngestion extends AbstractInternalConfigAction<DecryptedIngestion, IngestionProperties,
        InternalGetIngestionResponse> {

    @Inject
    public TransportInternalGetIngestion(Settings settings, TransportService transportService,
                                         ClusterService clusterService,
                                         ThreadPool threadPool, ActionFilters actionFilters,
                                         IndexNameExpressionResolver indexNameExpressionResolver,
                                         IngestionService ingestionInterface) {
        // The cluster:internal name keeps this handler apart from the admin get action, because
        // two handlers cannot be registered under the same action name.
        super(settings, "cluster:internal/federate/connector/ingestion/get", transportService, clusterService,
              threadPool, actionFilters, indexNameExpressionResolver, ingestionInterface
        );
    }

    @Override
    protected InternalGetIngestionResponse newResponse() {
        // Empty reply instance, used when a response has to be read rather than built from a
        // record.
        return new InternalGetIngestionResponse();
    }

    @Override
    protected InternalGetIngestionResponse createResponse(String id, DecryptedIngestion record)
            throws ElasticsearchException {
        return new InternalGetIngestionResponse(id, record);
    }

    @Override
    protected ClusterBlockException checkBlock(GetConfigRequest request, ClusterState state) {
        // Same READ-level check as the public get, on the index named by INGESTION_INDEX in the
        // node settings, so a write block never stops an internal lookup.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.INGESTION_INDEX.get(nodeSettings));
    }

}
