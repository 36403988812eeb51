/*
 * Master-node action that answers an admin get for one stored datasource, registered under the
 * admin datasource get action name. The lookup itself is inherited from MasterDatasourceAction.
 * This class supplies the responses it returns: an empty one, or one wrapping the found id and
 * Datasource record. It also supplies a block check that refuses the request while reads of the
 * connector index named by ConnectorSettings.INDEX_NAME are blocked.
 */
package io.siren.federate.connector.action.datasource.get;

import io.siren.federate.connector.action.common.get.JobRequest;
import io.siren.federate.connector.action.common.get.MasterDatasourceAction;
import io.siren.federate.connector.datasource.DataSourceProperties;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class AdminGetDatasourceAction extends MasterDatasourceAction<Datasource, DataSourceProperties, GetDatasourceResponse> {
    @Inject
    public AdminGetDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, DataSourceRepository datasourceService) {
        super(settings, "cluster:admin/federate/connector/datasource/get", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService);
    }

    @Override
    protected GetDatasourceResponse newEmptyEntity() {
        return new GetDatasourceResponse();
    }

    @Override
    protected GetDatasourceResponse newEntity(String id, Datasource record) {
        return new GetDatasourceResponse(id, record);
    }

    protected ClusterBlockException readBlockException(JobRequest request, ClusterState state) {
        // Looks only at READ blocks on the connector index; a null result lets the request run,
        // and a non-null exception fails it before any lookup.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, (String) ConnectorSettings.INDEX_NAME.get(settings));
    }

    protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
        // The cast assumes every request reaching this action is a JobRequest; any other type
        // would throw ClassCastException here.
        return readBlockException((JobRequest) request, state);
    }

    @Override
    protected ActionResponse newResponse() {
        return newEmptyEntity();
    }
}
