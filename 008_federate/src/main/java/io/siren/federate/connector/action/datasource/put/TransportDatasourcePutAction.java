/*
 * Stores a datasource from a DatasourcePutRequest through the generic config-document put action.
 * The parent gets the action name, the DataSourceStore and a request factory. This class supplies
 * how a request becomes a DataSource2, and which cluster block refuses the write.
 */
package io.siren.federate.connector.action.datasource.put;

import io.siren.federate.connector.action.configdocument.put.TransportConfigDocumentPutAction;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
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

public class TransportDatasourcePutAction extends TransportConfigDocumentPutAction<DataSource2, DatasourcePutRequest> {

    @Inject
    public TransportDatasourcePutAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                        ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                        DataSourceStore datasourceService) {
        // DatasourcePutRequest::new is the factory the parent uses to create incoming requests,
        // and ACTION_NAME links this handler to DatasourcePutAction.
        super(
                settings,
                DatasourcePutAction.ACTION_NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                indexNameExpressionResolver,
                datasourceService,
                DatasourcePutRequest::new
        );
    }

    /**
     * The request's id and parsed configuration become the stored datasource; validate reports a
     * request with no configuration.
     */
    @Override
    protected DataSource2 toDatasource(DatasourcePutRequest request) {
        return new DataSource2(request.getId(), request.getConfiguration());
    }

    @Override
    protected ClusterBlockException checkBlock(DatasourcePutRequest request, ClusterState state) {
        // Uses WRITE rather than READ, so a read-only block on the datasources index named in
        // settings refuses the put while gets and searches can still run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

}
