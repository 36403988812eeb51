package io.siren.federate.connector.action.datasource.get;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetTransportAction;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.settings.ConnectorSettings;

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

/**
 * Transport action to get datasource in the ElasticSearch index.
 */
public class TransportGetDatasourceAction
       extends ConfigDocumentGetTransportAction<
               DataSource2, Configuration, GetDatasourceResponse>
{
    // construction

    /**
     * @param settings
     *      ES settings
     * @param transportService
     *      ES transport service
     * @param clusterService
     *      ES cluster service
     * @param threadPool
     *      ES thread pool
     * @param actionFilters
     *      ES action filter
     * @param indexNameExpressionResolver
     *      ES index name resolver
     * @param datasourceService
     *      datasource service
     */
    @Inject
    public TransportGetDatasourceAction(
        final Settings settings,
        final TransportService transportService,
        final ClusterService clusterService,
        final ThreadPool threadPool,
        final ActionFilters actionFilters,
        final IndexNameExpressionResolver indexNameExpressionResolver,
        final DataSourceStore datasourceService)
    {
        // The response constructor reference goes to the base class together with the datasource
        // store.
        super(
            settings,
            GetDatasourceAction.NAME,
            transportService,
            clusterService,
            threadPool,
            actionFilters,
            indexNameExpressionResolver,
            datasourceService,
            GetDatasourceResponse::new);
    }

    @Override
    protected GetDatasourceResponse newItem(final String id,
        final DataSource2 datasource) {
        // Responses built here always have includePassword false, so the password is left out.
        return new GetDatasourceResponse(id, datasource);
    }

    protected ClusterBlockException checkReadBlock(
        final ConfigDocumentGetRequest request,
        final ClusterState state)
    {
        // Reading datasources is refused whenever READ is blocked on the datasources index named
        // by the connector setting.
        return state.blocks()
            .indexBlockedException(
                ClusterBlockLevel.READ,
                ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected ClusterBlockException checkBlock(final ConfigDocumentGetRequest request,
        final ClusterState state)
    {
        // The base signature accepts any MasterNodeRequest; the bridge method's cast fails with ClassCastException
        // unless it is a ConfigDocumentGetRequest.
        return checkReadBlock(
            request,
            state);
    }

}
