/*
 * Fetches field metadata from a JDBC datasource through a routed transport action. The routing
 * base class supplies the flow, and this class only names the thread pool, the block check, the
 * empty response and the work itself. The work is handed entirely to MetadataService, which
 * receives the request and the caller's listener unchanged.
 */
package io.siren.federate.connector.action.metadata;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.jdbc.MetadataService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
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

public class FieldMetadataAction extends JdbcRoutingAction<FieldMetadataRequest, FieldMetadataResponse> {

    /**
     * This class keeps no other state; each request's work goes through this service.
     */
    private final MetadataService metadataService;

    @Inject
    public FieldMetadataAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                             ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                             MetadataService metadataService) {
        // The action name sits under cluster:admin, and FieldMetadataRequest::new reads requests
        // arriving from other nodes.
        super(settings, "cluster:admin/federate/connector/datasource/field-metadata", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, FieldMetadataRequest::new);
        this.metadataService = metadataService;
    }

    @Override
    protected String executorName() {
        // Metadata lookups run on the same named pool as connector searches, so heavy metadata
        // traffic competes with query traffic.
        return "federate.connector.query";
    }

    @Override
    protected ClusterBlockException buildBlockException(FieldMetadataRequest request, ClusterState clusterState) {
        // This uses queryBlockSetting, not the readBlockSetting used for job log search, so
        // blocking queries also blocks metadata lookups.
        return clusterState.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.queryBlockSetting.get(settings));
    }

    @Override
    protected FieldMetadataResponse createResponse() {
        // An empty response with no field data set.
        return new FieldMetadataResponse();
    }

    @Override
    protected void executeRequest(FieldMetadataRequest request, ActionListener<FieldMetadataResponse> listener) {
        // The listener is passed straight through, so MetadataService alone must complete it with
        // either a response or a failure.
        metadataService.getFieldMetadata(request, listener);
    }

}
