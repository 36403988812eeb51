/*
 * Defines the datasource get transport action over AbstractDatasourceGetAction, binding its action
 * name, its injected services and DatasourceItem::new for building items. newResponse wraps an id
 * and its Datasource in a DatasourceItem, using the constructor that sets includePasswordParam to
 * false. For the block check, checkBlock casts the generic request to ConfigDocumentGetRequest and
 * passes it to blockException. blockException refuses the request while the index named by
 * ConnectorSettings.indexBlockedSetting has a READ-level block.
 */
package io.siren.federate.connector.a.b.c;

import io.siren.federate.connector.a.a.c.AbstractDatasourceGetAction;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfiguration;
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

public class GetDatasourceAction extends AbstractDatasourceGetAction<Datasource, DatasourceConfiguration, DatasourceItem> {

    @Inject
    public GetDatasourceAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            DatasourceService datasourceService
    ) {
        super(settings, "cluster:admin/federate/connector/datasource/get",
                transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver,
                datasourceService, DatasourceItem::new);
    }

    @Override
    protected DatasourceItem newResponse(String id, Datasource record) {
        return new DatasourceItem(id, record);
    }

    protected ClusterBlockException blockException(
            ConfigDocumentGetRequest request, ClusterState state) {
        // Returns null when the index has no READ block, which lets the get go ahead; only READ is
        // checked, so a write-only block does not stop a get.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indexBlockedSetting.get(settings));
    }

    // Delegates the generic block check to the typed variant.
    protected ClusterBlockException checkBlock(
            MasterNodeRequest request, ClusterState state) {
        // The cast assumes every request here is an ConfigDocumentGetRequest. Any other type fails with
        // ClassCastException.
        return blockException((ConfigDocumentGetRequest) request, state);
    }
}
