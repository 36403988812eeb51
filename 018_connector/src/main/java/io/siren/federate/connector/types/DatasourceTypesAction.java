/*
 * Answers a data source types request by returning a newly built DatasourceTypesResponse.
 * executeRequest reads nothing from the request and makes no call on the injected repository, so
 * the reply's content comes entirely from that response class's no-argument constructor. The
 * action runs on the management thread pool after the same index-block check as the other
 * connector actions.
 */
package io.siren.federate.connector.types;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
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

public class DatasourceTypesAction extends JdbcRoutingAction<DatasourceTypesRequest, DatasourceTypesResponse> {

    private final DataSourceRepository datasourceService;

    @Inject
    public DatasourceTypesAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final DataSourceRepository datasourceService) {
        super(settings, "cluster:admin/federate/connector/datasource/types", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, DatasourceTypesRequest::new);
        this.datasourceService = datasourceService;
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final DatasourceTypesRequest request, final ClusterState state) {
        // The read block is checked on the index named by the connector's index-block setting, not
        // on anything in the request. A non-null exception stops the request.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indexBlockSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        // Uses the platform's management pool rather than a connector pool.
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final DatasourceTypesResponse createResponse() {
        return new DatasourceTypesResponse();
    }

    @Override
    protected final void executeRequest(final DatasourceTypesRequest request,
            final ActionListener<DatasourceTypesResponse> listener) {
        // The reply reuses createResponse, so any change to what that method builds changes this
        // reply too.
        listener.onResponse(createResponse());
    }

}
