/*
 * Serves the internal get of one datasource by id, built on the generic config-document get
 * action. The parent receives the action name, the DataSourceStore and a response factory. This
 * class adds only how an id and its DataSource2 become a DatasourceGetResponse, and which cluster
 * block refuses the read.
 */
package io.siren.federate.connector.action.datasource.internalget;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.internalget.ConfigDocumentTransportGetAction;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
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

public class TransportDatasourceGetAction extends ConfigDocumentTransportGetAction<DataSource2, Configuration, DatasourceGetResponse> {

    @Inject
    public TransportDatasourceGetAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                        ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                        DataSourceStore datasourceService) {
        // ACTION_NAME ties this handler to DatasourceGetAction, and DatasourceGetResponse::new is
        // the factory the parent uses to create responses.
        super(
                settings,
                DatasourceGetAction.ACTION_NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                indexNameExpressionResolver,
                datasourceService,
                DatasourceGetResponse::new
        );
    }

    /**
     * The id is passed alongside the datasource so that the response carries both.
     */
    @Override
    protected DatasourceGetResponse createResponse(String id, DataSource2 datasource) throws ElasticsearchException {
        return new DatasourceGetResponse(id, datasource);
    }

    @Override
    protected ClusterBlockException checkBlock(ConfigDocumentGetRequest request, ClusterState state) {
        // The index checked is the one named by ConnectorSettings.datasourcesIndexSetting in this
        // node's settings. A READ-level block on it yields an exception that stops the request,
        // and no block yields null, which lets it run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

}
