/*
 * Answers field metadata requests for data source tables through the connector query service. The
 * action checks for a read block on the data sources index, names the management thread pool as
 * its executor, and passes each request with its listener straight to the query service, which
 * completes it. Replies from other nodes are decoded by readResponse.
 */
package io.siren.federate.connector.tables;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.remote.QueryService;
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
 * Resolves field metadata for a data source table by handing the resource metadata request to the connector
 * query service.
 */
public class FieldMetadataAction extends JdbcRandomNodeAction<ResourceMetadataRequest, ResourceMetadataResponse> {

    private final QueryService queryService;

    @Inject
    public FieldMetadataAction(Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            QueryService queryService) {
        // Registers under the field-metadata action name with ResourceMetadataRequest::new as the
        // reader for incoming requests.
        super(settings,
                "cluster:admin/federate/connector/datasource/field-metadata",
                transportService,
                clusterService,
                actionFilters,
                ResourceMetadataRequest::new,
                threadPool
        );
        this.queryService = queryService;
    }

    @Override
    protected String executorName() {
        // Names the MANAGEMENT thread pool as the executor for this action's work.
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected ClusterBlockException checkBlocks(ResourceMetadataRequest request, ClusterState state) {
        // The index name comes from the data sources index setting; a READ-level block on that
        // index yields an exception, otherwise null and the request proceeds.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected ResourceMetadataResponse readResponse(StreamInput in) throws IOException {
        return new ResourceMetadataResponse(in);
    }

    @Override
    protected void executeRequest(ResourceMetadataRequest request, ActionListener<ResourceMetadataResponse> listener) {
        // Delegates entirely, so the query service owns completing the listener with a response or
        // a failure.
        queryService.getMetadata(request, listener);
    }

}
