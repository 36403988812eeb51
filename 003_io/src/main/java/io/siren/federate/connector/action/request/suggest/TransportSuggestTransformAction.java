/*
 * Serves the transform-suggestion action. The id, version and query of a plain QueryRequest go to
 * ConnectorQueryService.queryTransforms, which answers through the listener with a
 * SuggestTransformResponse. The action runs on the management thread pool. It is refused while the
 * connector index named in the node settings has a read block.
 */
package io.siren.federate.connector.action.request.suggest;

import io.siren.federate.connector.transport.JdbcRoutingTransportAction;
import io.siren.federate.connector.query.request.QueryRequest;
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

public class TransportSuggestTransformAction extends JdbcRoutingTransportAction<QueryRequest, SuggestTransformResponse> {

    private final ConnectorQueryService queryService;

    @Inject
    public TransportSuggestTransformAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                           ThreadPool threadPool, ActionFilters actionFilters,
                                           IndexNameExpressionResolver indexNameExpressionResolver,
                                           ConnectorQueryService queryService) {
        // Requests are read with QueryRequest's stream constructor, so they carry no row limit or
        // text size, unlike sample requests.
        super(settings, "cluster:admin/federate/connector/datasource/suggest/transform", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, QueryRequest::new);
        this.queryService = queryService;
    }

    @Override
    protected ClusterBlockException checkBlock(final QueryRequest request, final ClusterState state) {
        // Reads the connector index name from the settings; only a READ-level block on that index
        // stops the request.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                (String) ConnectorSettings.INDEX_NAME_SETTING.get(settings));
    }

    @Override
    protected final String executorName() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final SuggestTransformResponse readResponse(final StreamInput in) throws IOException {
        // Uses the stream constructor, so reading follows the order in which
        // SuggestTransformResponse.writeTo writes the fields.
        return new SuggestTransformResponse(in);
    }

    @Override
    protected final void executeRequest(final QueryRequest request, final ActionListener<SuggestTransformResponse> listener) {
        // The listener is handed on unchanged, so the query service alone reports the response or
        // the failure.
        this.queryService.queryTransforms(request.getId(), request.getVersion(), request.getQuery(), listener);
    }

}
