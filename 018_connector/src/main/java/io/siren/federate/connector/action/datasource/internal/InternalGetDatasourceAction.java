/*
 * Internal counterpart of the datasource get action, registered under a cluster:internal action
 * name rather than the admin one. SingleDatasourceAction does the work. The hooks here make
 * GetDatasourceRequest serve as both the entity built from a found id and Datasource, and the
 * empty response returned by newResponse. As with the admin get, the request is refused while READ
 * operations on the connector index from ConnectorSettings.INDEX_NAME are blocked.
 */
package io.siren.federate.connector.action.datasource.internal;

import io.siren.federate.connector.action.common.get.JobRequest;
import io.siren.federate.connector.action.common.internal.SingleDatasourceAction;
import io.siren.federate.connector.datasource.DataSourceProperties;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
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

public class InternalGetDatasourceAction extends SingleDatasourceAction<Datasource, DataSourceProperties, GetDatasourceRequest> {
    @Inject
    public InternalGetDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, DataSourceRepository datasourceService) {
        super(settings, "cluster:internal/federate/connector/datasource/get", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService);
    }

    protected GetDatasourceRequest newEmptyEntity() {
        // Empty GetDatasourceRequest with no id or datasource; newResponse returns this blank
        // instance.
        return new GetDatasourceRequest();
    }

    @Override
    protected GetDatasourceRequest newEntity(String id, Datasource datasource) throws ElasticsearchException {
        return new GetDatasourceRequest(id, datasource);
    }

    protected ClusterBlockException readBlockException(JobRequest request, ClusterState state) {
        // Only READ-level blocks on the configured connector index matter; null means no block
        // applies and the action proceeds.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, (String) ConnectorSettings.INDEX_NAME.get(settings));
    }

    protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
        // Relies on the incoming request being a JobRequest; the cast fails with
        // ClassCastException for any other request class.
        return readBlockException((JobRequest) request, state);
    }

    protected ActionResponse newResponse() {
        return newEmptyEntity();
    }
}
