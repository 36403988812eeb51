/*
 * Defines the datasource encrypt transport action on top of AbstractDatasourceAction, binding its
 * action name and injected services. It adds a write-block check: checkBlock casts the generic
 * master-node request to DatasourceRequest and passes it to blockException. blockException refuses
 * the request while the index named by ConnectorSettings.indexBlockedSetting carries a WRITE-level
 * block.
 */
package io.siren.federate.connector.a.b.b;

import io.siren.federate.connector.a.a.b.AbstractDatasourceAction;
import io.siren.federate.connector.a.a.b.DatasourceRequest;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.k.ConnectorSettings;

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

public class EncryptDatasourceAction extends AbstractDatasourceAction<Datasource> {

    @Inject
    public EncryptDatasourceAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            DatasourceService datasourceService
    ) {
        // Calls reach this action through this exact name string, so changing it changes which
        // requests it receives.
        super(settings, "cluster:admin/federate/connector/datasource/encrypt",
                transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver,
                datasourceService);
    }


    protected ClusterBlockException blockException(
            DatasourceRequest request, ClusterState state) {
        // Returns null when no WRITE block applies, letting the request go ahead; the get action
        // checks READ on the same setting instead.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE,
                ConnectorSettings.indexBlockedSetting.get(settings));
    }

    // Delegates the generic block check to the typed variant.
    protected ClusterBlockException checkBlock(
            MasterNodeRequest request, ClusterState state) {
        // A request that is not a DatasourceRequest fails here with ClassCastException before any
        // block is checked.
        return blockException((DatasourceRequest) request, state);
    }

}
