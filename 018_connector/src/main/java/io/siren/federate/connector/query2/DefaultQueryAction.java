/*
 * Returns a virtual index's default query through JdbcRoutingAction's hooks. It reuses
 * GetIndexRequest from the get package as its request type. Each untyped override casts to
 * GetIndexRequest and forwards it to a typed helper. The READ block check targets the
 * QUERY_INDEX_SETTING index. The work goes to VirtualIndexService.queryIndex on the management
 * pool, which completes the listener with a DefaultQueryResponse.
 */
package io.siren.federate.connector.query2;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.get.GetIndexRequest;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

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

public class DefaultQueryAction extends JdbcRoutingAction {

    private final VirtualIndexService indexService;

    @Inject
    public DefaultQueryAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final VirtualIndexService indexService) {
        // GetIndexRequest::new is the reader here as well, so this action and IndexGetAction
        // accept the same request shape under different action names.
        super(settings, "indices:admin/federate/connector/index/default_query", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, GetIndexRequest::new);
        this.indexService = indexService;
    }

    @Override
    protected String executorName() {
        // Uses the management pool, like the master-node index actions, rather than the connector
        // query executor.
        return ThreadPool.Names.MANAGEMENT;
    }

    /**
     * Typed overload reached through the cast in the ActionRequest override. It checks the query
     * index, not the virtual-index index used by IndexGetAction.
     */
    protected ClusterBlockException checkIndexBlock(final GetIndexRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.QUERY_INDEX_SETTING.get(this.settings));
    }

    protected DefaultQueryResponse emptyResponse() {
        // A fresh DefaultQueryResponse is returned as the blank response for this action.
        return new DefaultQueryResponse();
    }

    protected void executeQuery(final GetIndexRequest request, final ActionListener<DefaultQueryResponse> listener)
            throws Exception {
        this.indexService.queryIndex(request, listener);
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final ActionRequest request, final ClusterState state) {
        // The cast holds for requests built by the reader given to super; any other request type
        // throws ClassCastException.
        return checkIndexBlock((GetIndexRequest) request, state);
    }

    @Override
    protected void executeRequest(final ActionRequest request, final ActionListener listener) throws Exception {
        // The raw listener is passed unchecked, so queryIndex must complete it with a
        // DefaultQueryResponse.
        executeQuery((GetIndexRequest) request, listener);
    }

    @Override
    protected ActionResponse createResponse() {
        return emptyResponse();
    }

}
