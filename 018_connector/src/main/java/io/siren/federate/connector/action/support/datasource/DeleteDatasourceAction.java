package io.siren.federate.connector.action.support.datasource;

import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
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
 * Master-node action that deletes a Datasource configuration through the DataSourceRepository.
 */
public class DeleteDatasourceAction extends DatasourceMasterAction<Datasource> {

    @Inject
    public DeleteDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                  ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                  DataSourceRepository datasourceService) {
        super(settings, "cluster:admin/federate/connector/datasource/delete", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService);
    }

    @Override
    protected ClusterBlockException checkBlock(DeleteRequest2 request, ClusterState state) {
        // Refuses the request while the configuration index named by CONFIG_INDEX_NAME has a
        // READ-level block. A null result means no such block.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.CONFIG_INDEX_NAME.get(this.settings));
    }
}
