/*
 * Base for routed transport actions that take a GetConfigRequest and answer with a
 * DatasourceStatusResponse. It holds a ConnectorQueryService for subclasses to run their work
 * with. The work runs on the management thread pool. A response arriving from another node is
 * rebuilt by readResponse.
 */
package io.siren.federate.connector.query.action;

import io.siren.federate.connector.transport.JdbcRoutingTransportAction;
import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.query.ConnectorQueryService;

import java.io.IOException;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Base class for actions backed by the query service.
 */
public abstract class AbstractQueryAction
        extends JdbcRoutingTransportAction<GetConfigRequest, DatasourceStatusResponse> {

    /**
     * Shared with subclasses, which use it to do the actual query or status work.
     */
    protected final ConnectorQueryService queryService;

    protected AbstractQueryAction(Settings settings, String actionName, TransportService transportService,
            ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, ConnectorQueryService queryService) {
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver,GetConfigRequest::new);
        this.queryService = queryService;
    }

    @Override
    protected final String executorName() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final DatasourceStatusResponse readResponse(StreamInput in) throws IOException {
        // The empty response is created first and then filled from the stream, so the fields are
        // read in the order in which the response writes them.
        DatasourceStatusResponse response = new DatasourceStatusResponse();
        response.readFrom(in);
        return response;
    }
}
