/*
 * Master-node action that lists stored datasources. AbstractSearchAction runs the search over the
 * DataSourceRepository and builds requests with SearchDatasourceRequest::new. It hands the total
 * hit count and the matching records, keyed by string, to createResponse, which wraps them in a
 * SearchDatasourceResponse. buildQuery contributes no query of its own. The action is refused
 * while the connector index named by ConnectorSettings.INDEX_NAME is under a READ block.
 */
package io.siren.federate.connector.action.datasource.search;

import io.siren.federate.connector.action.common.search.AbstractSearchAction;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;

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
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class SearchDatasourceAction extends AbstractSearchAction<Datasource, SearchDatasourceRequest, SearchDatasourceResponse> {
    @Inject
    public SearchDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, DataSourceRepository datasourceService) {
        super(settings, "cluster:admin/federate/connector/datasource/search", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService, SearchDatasourceRequest::new);
    }

    protected SearchDatasourceResponse newEmptyResponse() {
        // Blank response with no hits; newResponse returns it to the framework.
        return new SearchDatasourceResponse();
    }

    @Override
    protected SearchDatasourceResponse createResponse(SearchDatasourceRequest request, int totalHits, Map<String, Datasource> records) {
        // Passes the base class's hit count and record map straight into the response unchanged.
        return new SearchDatasourceResponse(totalHits, records);
    }

    @Override
    protected QueryBuilder buildQuery(SearchDatasourceRequest request) {
        // Supplies no query built from the request, so nothing in SearchDatasourceRequest narrows
        // the search at this point.
        return null;
    }

    protected ClusterBlockException readBlockException(SearchDatasourceRequest request, ClusterState state) {
        // Only READ-level blocks on the connector index matter; null means the search may run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, (String) ConnectorSettings.INDEX_NAME.get(settings));
    }

    protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
        // The cast assumes every request reaching this action is a SearchDatasourceRequest; any
        // other type throws ClassCastException.
        return readBlockException((SearchDatasourceRequest) request, state);
    }

    protected ActionResponse newResponse() {
        return newEmptyResponse();
    }
}
