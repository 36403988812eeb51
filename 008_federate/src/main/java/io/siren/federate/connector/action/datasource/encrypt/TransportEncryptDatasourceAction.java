package io.siren.federate.connector.action.datasource.encrypt;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptRequest;
import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptTransportAction;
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
 * Transport action to encrypt datasource in the ElasticSearch index.
 */
public class TransportEncryptDatasourceAction
       extends ConfigDocumentEncryptTransportAction<DataSource2>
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
    public TransportEncryptDatasourceAction(
        final Settings settings,
        final TransportService transportService,
        final ClusterService clusterService,
        final ThreadPool threadPool,
        final ActionFilters actionFilters,
        final IndexNameExpressionResolver indexNameExpressionResolver,
        final DataSourceStore datasourceService)
    {
        // The datasource store and this action's name go to the generic encrypt action, which is
        // typed on DataSource2.
        super(
            settings,
            EncryptDatasourceAction.NAME,
            transportService,
            clusterService,
            threadPool,
            actionFilters,
            indexNameExpressionResolver,
            datasourceService);
    }

    /**
     * Encryption changes stored documents, so the check is at WRITE level on the datasources index
     * named by the connector setting.
     */
    protected ClusterBlockException checkWriteBlock(
        final ConfigDocumentEncryptRequest request,
        final ClusterState state)
    {
        return state.blocks()
            .indexBlockedException(
                ClusterBlockLevel.WRITE,
                ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected ClusterBlockException checkBlock(final ConfigDocumentEncryptRequest request,
        final ClusterState state)
    {
        // The base signature accepts any MasterNodeRequest; the bridge method's cast fails with ClassCastException
        // unless it is a ConfigDocumentEncryptRequest.
        return checkWriteBlock(
            request,
            state);
    }

}
