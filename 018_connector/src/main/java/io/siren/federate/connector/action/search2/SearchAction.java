/*
 * Runs searches against virtual indices as a JDBC-routed transport action that returns a standard
 * Elasticsearch SearchResponse. The routing base class drives the flow, and this class supplies
 * the query pool, a READ block check and an empty response. It also supplies two entry points,
 * with and without a task, that unwrap the inner SearchRequest and pass it to VirtualIndexService
 * with the caller's listener.
 */
package io.siren.federate.connector.action.search2;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class SearchAction extends JdbcRoutingAction<VirtualSearchRequest, SearchResponse> {

    /**
     * The only collaborator; both execution paths go through it.
     */
    private final VirtualIndexService virtualIndexService;

    @Inject
    public SearchAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                        ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, VirtualIndexService virtualIndexService) {
        // Because the name sits under indices:data/read, the action is handled as an index read;
        // VirtualSearchRequest::new reads requests sent over the transport.
        super(settings, "indices:data/read/federate/connector/search", transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, VirtualSearchRequest::new);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // Shares the query pool with the field metadata action.
        return "federate.connector.query";
    }

    @Override
    protected ClusterBlockException buildBlockException(VirtualSearchRequest request, ClusterState clusterState) {
        // Blocked by the same queryBlockSetting index as field metadata, at READ level; null means
        // the search may go ahead.
        return clusterState.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.queryBlockSetting.get(settings));
    }

    @Override
    protected SearchResponse createResponse() {
        // A bare SearchResponse with no hits set.
        return new SearchResponse();
    }

    @Override
    protected void executeRequest(VirtualSearchRequest request, ActionListener<SearchResponse> listener) throws Exception {
        // Only the wrapped SearchRequest reaches the service, so any other fields on
        // VirtualSearchRequest are not seen by the search.
        virtualIndexService.search(request.getSearchRequest(), listener);
    }

    @Override
    protected void executeSearchTask(VirtualSearchRequest request, ActionListener<SearchResponse> listener, Task esTask) throws Exception {
        // The cast assumes esTask is a CancellableTask; any other Task type fails with
        // ClassCastException before the search starts.
        virtualIndexService.searchWithTask(request.getSearchRequest(), listener, (CancellableTask) esTask);
    }
}
