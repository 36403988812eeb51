/*
 * Searches stored datasources, optionally only those of one configuration type, on top of the
 * generic config search action. The parent gets the action name, the DataSourceStore, and
 * factories for requests and responses. This class supplies the type filter, how a hit count and
 * an id-to-datasource map become a response, and the block that refuses the read.
 */
package io.siren.federate.connector.action.datasource.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchAction;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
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
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportDatasourceSearchAction extends ConfigSearchAction<DataSource2, DatasourceSearchRequest, DatasourceSearchResponse> {

    @Inject
    public TransportDatasourceSearchAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                           ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                           DataSourceStore datasourceService) {
        // The two factories let the parent create DatasourceSearchRequest and
        // DatasourceSearchResponse objects for this action name.
        super(
                settings,
                DatasourceSearchAction.ACTION_NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                indexNameExpressionResolver,
                datasourceService,
                DatasourceSearchRequest::new,
                DatasourceSearchResponse::new
        );
    }

    /**
     * Wraps the hit count and the id-to-datasource map unchanged.
     */
    @Override
    protected DatasourceSearchResponse buildResponse(DatasourceSearchRequest request, int totalHits, Map<String, DataSource2> records) {
        return new DatasourceSearchResponse(totalHits, records);
    }

    /**
     * The term field is built from the type id itself. For a type whose id is t, the query matches
     * documents whose field t.type holds t. With no type requested, null is returned and no term
     * is built.
     */
    @Override
    protected QueryBuilder buildQuery(DatasourceSearchRequest request) {
        // restrict to datasources of the requested type, if any
        if (request.getType() != null) return new TermQueryBuilder(request.getType().getId() + ".type", request.getType().getId());
        else return null;
    }

    /**
     * A READ-level block on the index named by datasourcesIndexSetting stops the search; with no
     * block the call yields null.
     */
    @Override
    protected ClusterBlockException checkBlock(DatasourceSearchRequest request, ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

}
