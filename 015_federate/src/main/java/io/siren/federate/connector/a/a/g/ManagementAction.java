/*
 * Gives a family of transport actions shared plumbing: each takes a ConfigDocumentGetRequest and
 * replies with a ConfigValidateResponse. The constructor passes the action name, the injected
 * services and the request reader up to JdbcRandomNodeAction, then keeps the query service. Two
 * final overrides fix every subclass to the management thread pool and to one way of decoding
 * replies from the stream.
 */
package io.siren.federate.connector.a.a.g;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.jdbc.ConnectorQueryService;

import java.io.IOException;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Base for management actions that take an ConfigDocumentGetRequest and answer with an
 * ConfigValidateResponse. Subclasses share the injected query service.
 */
public abstract class ManagementAction extends JdbcRandomNodeAction<ConfigDocumentGetRequest, ConfigValidateResponse> {
    protected final ConnectorQueryService queryService;

    protected ManagementAction(Settings settings, String actionName, TransportService transportService,
                               ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                               ConnectorQueryService queryService) {
        // ConfigDocumentGetRequest::new is the reader that rebuilds incoming requests, so callers
        // must send requests in that class's stream layout.
        super(settings, actionName, transportService, clusterService, actionFilters,
                ConfigDocumentGetRequest::new, threadPool);
        this.queryService = queryService;
    }

    /**
     * Final, so no subclass can move this work off the management pool.
     */
    @Override
    protected final String executorName() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final ConfigValidateResponse readResponse(StreamInput in) throws IOException {
        // Must stay in step with ConfigValidateResponse's stream layout.
        return new ConfigValidateResponse(in);
    }
}
