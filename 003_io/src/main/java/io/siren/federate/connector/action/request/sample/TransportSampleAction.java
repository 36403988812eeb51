/*
 * Serves the sample action by passing a SampleRequest's id, version, query, row limit and text
 * size to ConnectorQueryService.queryPreview, which answers through the listener it is given. The
 * action is registered under a fixed action name and runs on the management thread pool. It is
 * refused while the connector index named in the node settings has a read block.
 */
package io.siren.federate.connector.action.request.sample;

import io.siren.federate.connector.transport.JdbcRoutingTransportAction;
import io.siren.federate.connector.query.ConnectorQueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportSampleAction extends JdbcRoutingTransportAction<SampleRequest, SampleResponse> {

    private final ConnectorQueryService queryService;

    @Inject
    public TransportSampleAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                 ThreadPool threadPool, ActionFilters actionFilters,
                                 IndexNameExpressionResolver indexNameExpressionResolver,
                                 ConnectorQueryService queryService) {
        super(settings, "cluster:admin/federate/connector/datasource/sample", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, SampleRequest::new);
        this.queryService = queryService;
    }

    @Override
    protected ClusterBlockException checkBlock(final SampleRequest request, final ClusterState state) {
        // Reads the connector index name from the node settings and returns an exception only if
        // that index has a READ-level block; a null result lets the request go on.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                (String) ConnectorSettings.INDEX_NAME_SETTING.get(settings));
    }

    @Override
    protected final String executorName() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final SampleResponse readResponse(final StreamInput in) throws IOException {
        // Builds an empty response and fills it through readFrom, not through the SampleResponse
        // stream constructor.
        final SampleResponse response = new SampleResponse();
        response.readFrom(in);
        return response;
    }

    @Override
    protected final void executeRequest(final SampleRequest request, final ActionListener<SampleResponse> listener) {
        // The listener goes straight to the query service, so success and failure are both
        // reported from there; this method does nothing after the call returns.
        this.queryService.queryPreview(request.getId(), request.getVersion(), request.getQuery(),
                request.getRowLimit(), request.getMaxTextSize(), listener);
    }
}
