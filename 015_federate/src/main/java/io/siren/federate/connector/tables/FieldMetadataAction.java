package io.siren.federate.connector.tables;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.jdbc.ConnectorQueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Resolves field metadata for a data source table by handing the GetTableRequest to the connector
 * query service.
 */
public class FieldMetadataAction extends JdbcRandomNodeAction<GetTableRequest, GetTableResponse> {

    private final ConnectorQueryService queryService;

    @Inject
    public FieldMetadataAction(Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            ConnectorQueryService queryService) {
        // The action name has to be identical on every node, because transport handlers are looked
        // up by it.
        super(settings,
                "cluster:admin/federate/connector/datasource/field-metadata",
                transportService,
                clusterService,
                actionFilters,
                GetTableRequest::new,
                threadPool
        );
        this.queryService = queryService;
    }

    @Override
    protected String executorName() {
        // The work is dispatched to the management thread pool.
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected ClusterBlockException checkBlocks(GetTableRequest request, ClusterState state) {
        // Refuses the request while the connector index, whose name is read from the node
        // settings, has a READ-level block.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected GetTableResponse readResponse(StreamInput in) throws IOException {
        return new GetTableResponse(in);
    }

    @Override
    protected void executeRequest(GetTableRequest request, ActionListener<GetTableResponse> listener) {
        // From here the query service owns the listener and has to complete it, whether it
        // succeeds or fails.
        queryService.resolveTable(request, listener);
    }

}
