/*
 * Handles the datasource search action by plugging datasource types and the DatasourceService into
 * AbstractSearchAction. This subclass supplies an empty response, builds a response from the hit
 * count and the records, and builds no query. It refuses the request while the connector index
 * named in the node settings has a read block.
 */
package io.siren.federate.connector.action.request.search;

import io.siren.federate.connector.search.AbstractSearchAction;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;

import org.elasticsearch.action.support.ActionFilters;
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

public class TransportSearchAction extends AbstractSearchAction<Datasource, DatasourceSearchRequest, DatasourceSearchResponse> {

    @Inject
    public TransportSearchAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                                 ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                 DatasourceService datasourceService) {
        super(settings, "cluster:admin/federate/connector/datasource/search", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService, DatasourceSearchRequest::new);
    }

    @Override
    protected DatasourceSearchResponse newResponse() {
        // Returns a response with no hit count or records set.
        return new DatasourceSearchResponse();
    }

    @Override
    protected DatasourceSearchResponse buildResponse(DatasourceSearchRequest request, int totalHits, Map<String, Datasource> records) {
        // Wraps the hit count and the id-to-datasource map as they are given; the response
        // constructor accepts a null map.
        return new DatasourceSearchResponse(totalHits, records);
    }

    @Override
    protected QueryBuilder buildQuery(DatasourceSearchRequest request) {
        // No query is built from the request: every datasource search gets null here.
        return null;
    }

    @Override
    protected ClusterBlockException checkBlock(DatasourceSearchRequest request, final ClusterState state) {
        // Returns an exception only when the connector index named in the settings has a
        // READ-level block, as the other connector actions do.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                (String) ConnectorSettings.INDEX_NAME_SETTING.get(settings));
    }
}
