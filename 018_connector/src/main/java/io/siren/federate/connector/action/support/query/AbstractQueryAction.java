/*
 * Base for query actions that travel through the JDBC routing layer. It reads incoming requests as
 * JobRequest, runs local work on the dedicated connector query thread pool, and gives subclasses a
 * shared QueryService and empty QueryResponse instances.
 */
package io.siren.federate.connector.action.support.query;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.action.support.job.JobRequest;
import io.siren.federate.connector.query.QueryService;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractQueryAction extends JdbcRoutingAction {

    protected final QueryService queryService;

    protected AbstractQueryAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, QueryService queryService) {
        // JobRequest::new is the reader that decodes this request type when it arrives over the
        // transport layer.
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, JobRequest::new);
        this.queryService = queryService;
    }

    @Override
    protected final String executorName() {
        // Returned as a constant because the routing superclass calls this from its constructor,
        // before queryService is assigned.
        return "federate.connector.query";
    }

    protected final QueryResponse createQueryResponse() {
        // Each call builds a new empty response; callers fill it in.
        return new QueryResponse();
    }

    @Override
    protected ActionResponse createResponse() {
        return createQueryResponse();
    }
}
