package io.siren.federate.connector.action.metadata;

import io.siren.federate.connector.remote.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.ConnectorTransportAction;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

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
 * Gets the fields of a datasource resource, on a node with JDBC enabled.
 */
public class TransportGetMetadataAction extends ConnectorTransportAction<ResourceMetadataRequest, ResourceMetadataResponse> {

    private final QueryService queryService;

    @Inject
    public TransportGetMetadataAction(final Settings settings, final TransportService transportService,
                                      final ClusterService clusterService, final ThreadPool threadPool,
                                      final ActionFilters actionFilters, final QueryService queryService) {
        super(settings, DatasourceResourceMetadataAction.NAME, transportService, clusterService, actionFilters,
                ResourceMetadataRequest::new, threadPool);
        this.queryService = queryService;
    }

    @Override
    protected ExecutorService executor(final ThreadPool threadPool) {
        return threadPool.executor(ThreadPool.Names.MANAGEMENT);
    }

    @Override
    protected ResourceMetadataResponse readResponse(final StreamInput in) throws IOException {
        return new ResourceMetadataResponse(in);
    }

    @Override
    protected ClusterBlockException checkBlock(final ResourceMetadataRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected void doExecute(final ResourceMetadataRequest request, final ActionListener<ResourceMetadataResponse> listener) {
        queryService.getMetadata(request, listener);
    }
}
