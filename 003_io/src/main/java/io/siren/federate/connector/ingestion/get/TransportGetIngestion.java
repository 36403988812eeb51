/*
 * Serves the cluster-level get action for ingestion configuration documents. The shared get-config
 * base action receives the ingestion service. This subclass supplies the two response factories
 * and the block check, which only guards reads of the ingestion index.
 */
package io.siren.federate.connector.ingestion.get;

import io.siren.federate.connector.actions.get.AbstractGetConfigAction;
import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionProperties;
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

public class TransportGetIngestion extends AbstractGetConfigAction<DecryptedIngestion, IngestionProperties,
        GetIngestionResponse> {

    @Inject
    public TransportGetIngestion(Settings settings, TransportService transportService, ClusterService clusterService,
                                 ThreadPool threadPool, ActionFilters actionFilters,
                                 IndexNameExpressionResolver indexNameExpressionResolver,
                                 IngestionService ingestionInterface) {
        super(settings, "cluster:admin/federate/connector/ingestion/get", transportService, clusterService, threadPool, actionFilters,
              indexNameExpressionResolver, ingestionInterface);
    }

    @Override
    protected GetIngestionResponse newResponse() {
        // Empty response with fullMode false, the form used when a reply has to be read rather
        // than built from a record.
        return new GetIngestionResponse();
    }

    @Override
    protected GetIngestionResponse createResponse(String id, DecryptedIngestion record) {
        // record may be null, since GetIngestionResponse accepts it as @Nullable, so a missing
        // document still gives a response that carries the requested id.
        return new GetIngestionResponse(id, record);
    }

    @Override
    protected ClusterBlockException checkBlock(GetConfigRequest request, ClusterState state) {
        // A lookup needs only the READ level: a write block on the ingestion index does not stop
        // it, while a READ-level block returns an exception. A null result lets the get go ahead.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.INGESTION_INDEX.get(nodeSettings));
    }

}
