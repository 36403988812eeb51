/*
 * Master-node action that stores or replaces a datasource definition sent in a
 * PutDatasourceRequest. IngestionActionBase drives the write through the DataSourceRepository and
 * builds incoming requests with PutDatasourceRequest::new. This subclass contributes two pieces:
 * the mapping from request to Datasource record, and a check that refuses the write while the
 * connector index is under a WRITE block.
 */
package io.siren.federate.connector.action.datasource.put;

import io.siren.federate.connector.action.common.put.IngestionActionBase;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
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

public class PutDatasourceAction extends IngestionActionBase<Datasource, PutDatasourceRequest> {
    @Inject
    public PutDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, DataSourceRepository datasourceService) {
        // PutDatasourceRequest::new is the factory the base uses to create request instances for
        // this action name.
        super(settings, "cluster:admin/federate/connector/datasource/put", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService, PutDatasourceRequest::new);
    }

    @Override
    protected Datasource toDatasource(PutDatasourceRequest request) {
        // The stored record takes its id, parsed configuration and version directly from the request.
        return new Datasource(request.getId(), request.getConfiguration(), request.getVersion());
    }

    protected ClusterBlockException writeBlockException(PutDatasourceRequest request, ClusterState state) {
        // Checks WRITE rather than READ blocks, so a read-only connector index stops puts but not
        // gets or searches.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, (String) ConnectorSettings.INDEX_NAME.get(settings));
    }

    protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
        // The cast assumes only PutDatasourceRequest instances reach this action; any other type
        // throws ClassCastException.
        return writeBlockException((PutDatasourceRequest) request, state);
    }
}
