/*
 * Hands a connector request to the query service's suggest operation and lets that service
 * complete the caller's listener. The action only routes: it checks the connector's index block,
 * runs on the connector job pool, and forwards the request's data source, query and options
 * unchanged.
 */
package io.siren.federate.connector.suggest;

import io.siren.federate.connector.action.datasource.ConnectorRequest;
import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.query.QueryService;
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

public class SuggestTransformAction extends JdbcRoutingAction<ConnectorRequest, SuggestResponse> {

    private final QueryService queryService;

    @Inject
    public SuggestTransformAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final QueryService queryService) {
        super(settings, "cluster:admin/federate/connector/datasource/suggest/transform", transportService,
                clusterService, threadPool, actionFilters, indexNameExpressionResolver, ConnectorRequest::new);
        this.queryService = queryService;
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final ConnectorRequest request, final ClusterState state) {
        // The read block is checked on the index named by the connector's index-block setting. A
        // non-null result stops the request before executeRequest runs.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indexBlockSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        // Suggest work runs on the connector's job pool, not on the dispatching thread.
        return "federate.connector.jobs";
    }

    @Override
    protected final SuggestResponse createResponse() {
        return new SuggestResponse();
    }

    @Override
    protected final void executeRequest(ConnectorRequest request, ActionListener<SuggestResponse> listener)
            throws Exception {
        // The listener is passed straight through, so the response or failure comes only from
        // queryService.suggest. An exception thrown synchronously leaves executeRequest, as its
        // throws clause allows.
        queryService.suggest(request.getDataSource(), request.getQuery(), request.getOptions(), listener);
    }
}
