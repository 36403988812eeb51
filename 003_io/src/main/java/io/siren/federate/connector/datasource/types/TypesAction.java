/*
 * Registers the cluster-level types action of the connector datasource API and answers every
 * request with a freshly constructed TypesResponse, without reading anything from the request. The
 * base routing action supplies the transport plumbing. This class fixes the action name and the
 * request factory, rejects requests while the configured index carries a read block, runs the work
 * on the management pool and rebuilds responses from the stream.
 */
package io.siren.federate.connector.datasource.types;

import io.siren.federate.connector.transport.JdbcRoutingTransportAction;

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

import io.siren.federate.connector.settings.ConnectorSettings;

public class TypesAction extends JdbcRoutingTransportAction<TypesRequest, TypesResponse> {

    @Inject
    public TypesAction(final Settings settings,
                                final TransportService transportService,
                                final ClusterService clusterService,
                                final ThreadPool threadPool,
                                final ActionFilters actionFilters,
                                final IndexNameExpressionResolver indexNameExpressionResolver) {
        super(settings, "cluster:admin/federate/connector/datasource/types", transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, TypesRequest::new);
    }

    /**
     * Returns a non-null exception, which stops the request, only when the index named by the
     * block setting has a READ-level block; otherwise null lets it proceed.
     */
    @Override
    protected ClusterBlockException checkBlock(final TypesRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.blockSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        return ThreadPool.Names.MANAGEMENT;
    }

    /**
     * Builds an empty response and then fills it from the stream, so what is read here must match,
     * field for field, what TypesResponse writes.
     */
    @Override
    protected final TypesResponse readResponse(final StreamInput in) throws IOException {
        final TypesResponse response = new TypesResponse();
        response.readFrom(in);
        return response;
    }

    @Override
    protected final void masterOperation(final TypesRequest request, final ActionListener<TypesResponse> listener) {
        listener.onResponse(new TypesResponse());
    }
}
