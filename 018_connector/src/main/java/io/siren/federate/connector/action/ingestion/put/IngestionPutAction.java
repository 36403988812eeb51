/*
 * Stores an ingestion definition through the shared put flow of IngestionActionBase, configured
 * here with the put action name, the IngestionService and the request reader. Two hooks adapt it:
 * one turns the request into an IngestionDefinition, the other rejects the call while the
 * connector's configured index is write-blocked.
 */
package io.siren.federate.connector.action.ingestion.put;

import io.siren.federate.connector.action.common.put.IngestionActionBase;
import io.siren.federate.connector.ingestion.IngestionDefinition;
import io.siren.federate.connector.ingestion.IngestionService;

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

import io.siren.federate.connector.settings.ConnectorSettings;

public class IngestionPutAction extends IngestionActionBase<IngestionDefinition, IngestionPutRequest> {

    @Inject
    public IngestionPutAction(Settings settings, TransportService transportService, ClusterService clusterService,
                              ThreadPool threadPool, ActionFilters actionFilters,
                              IndexNameExpressionResolver indexNameExpressionResolver,
                              IngestionService ingestionService) {
        super(settings, "cluster:admin/federate/connector/ingestion/put", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, ingestionService, IngestionPutRequest::new);
    }

    @Override
    protected IngestionDefinition toIngestion(final IngestionPutRequest request) {
        // The request's id, raw source and version are copied into the definition as they are,
        // without any checks here.
        return new IngestionDefinition(request.getId(), request.getSource(), request.getVersion());
    }

    @Override
    protected ClusterBlockException checkBlock(final IngestionPutRequest request, final ClusterState state) {
        // The index name is read from the node settings via ConnectorSettings.indexSetting; a
        // non-null result rejects the put, null lets it go ahead.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE,
                                                    ConnectorSettings.indexSetting.get(settings));
    }
}
