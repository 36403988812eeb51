/*
 * Routed action that runs a sample query against a datasource and returns a limited set of rows.
 * JdbcRoutingAction handles the routing and calls back into executeRequest, checkClusterBlock and
 * createResponse. The request is cast and handed to QueryService.sample together with its id,
 * version, source, row limit and maximum text size. QueryService then completes the listener with
 * a SampleDatasourceResponse. Work runs on the executor named federate.connector.jobs, and is
 * refused while reads of the connector index are blocked.
 */
package io.siren.federate.connector.action.datasource.sample;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.query.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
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

public class SampleDatasourceAction extends JdbcRoutingAction {

    /**
     * Performs the sampling; this action only unpacks the request and forwards its fields.
     */
    private final QueryService queryService;

    @Inject
    public SampleDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, QueryService queryService) {
        super(settings, "cluster:admin/federate/connector/datasource/sample", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, SampleDatasourceRequest::new);
        this.queryService = queryService;
    }

    protected ClusterBlockException readBlockException(SampleDatasourceRequest request, ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, (String) ConnectorSettings.INDEX_NAME.get(settings));
    }

    @Override
    protected final String executorName() {
        // Name of the thread pool that runs sample work; it must match an executor registered
        // under exactly this name.
        return "federate.connector.jobs";
    }

    protected final SampleDatasourceResponse newEmptyResponse() {
        return new SampleDatasourceResponse();
    }

    protected final void executeSample(SampleDatasourceRequest request, ActionListener<SampleDatasourceResponse> listener) {
        // The listener is handed straight to the query service, so the response or failure arrives
        // only when QueryService completes it.
        queryService.sample(request.getId(), request.getVersion(), request.getSource(), request.getRowLimit(), request.getMaxTextSize(), listener);
    }

    @Override
    protected ClusterBlockException checkClusterBlock(ActionRequest request, ClusterState state) {
        // READ-level blocks on the connector index from ConnectorSettings.INDEX_NAME stop
        // sampling; null means the request may run.
        return readBlockException((SampleDatasourceRequest) request, state);
    }

    @Override
    protected void executeRequest(ActionRequest request, ActionListener listener) throws Exception {
        // The raw listener is passed on as a SampleDatasourceResponse listener, so the query
        // service determines what the caller receives.
        executeSample((SampleDatasourceRequest) request, listener);
    }

    @Override
    protected ActionResponse createResponse() {
        // Empty SampleDatasourceResponse supplied to the routing base class.
        return newEmptyResponse();
    }
}
