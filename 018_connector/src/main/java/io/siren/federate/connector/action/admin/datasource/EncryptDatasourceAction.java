/*
 * Registers the datasource encryption action under its admin action name and supplies the
 * datasource repository as the store that the shared encryption logic reads and writes.
 */
package io.siren.federate.connector.action.admin.datasource;

import io.siren.federate.connector.action.support.encrypt.AbstractEncryptionAction;
import io.siren.federate.connector.action.support.encrypt.EncryptRequest;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.settings.ConnectorSettings;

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

/**
 * Adds only the action name and the cluster block check to the shared encryption behaviour; the
 * document lookup and re-indexing live in the superclass.
 */
public class EncryptDatasourceAction extends AbstractEncryptionAction<Datasource> {


    @Inject
    public EncryptDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, DataSourceRepository datasourceService) {
        super(settings, "cluster:admin/federate/connector/datasource/encrypt", transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, datasourceService);
    }

    @Override
    protected ClusterBlockException checkBlock(EncryptRequest request, ClusterState state) {
        // Encryption ends by indexing a document into the connector configuration index, so a
        // write block on that index refuses the request before any work is done.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.CONFIG_INDEX_NAME.get(this.settings));
    }
}
