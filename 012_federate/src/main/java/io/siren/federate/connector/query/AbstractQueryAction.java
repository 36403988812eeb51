/*
 * Base for transport actions that answer a GetConfigRequest with a QueryResponse. It hands
 * subclasses a shared QueryService. The parent JdbcNodeTransportAction gets GetConfigRequest::new
 * to decode incoming requests, and readResponse decodes replies, so subclasses add only the
 * handling itself.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.JdbcNodeTransportAction;
import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.common.QueryService;

import java.io.IOException;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractQueryAction extends JdbcNodeTransportAction<GetConfigRequest, QueryResponse>
{
    protected final QueryService queryService;
    
    protected AbstractQueryAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, QueryService queryService)
    {
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, GetConfigRequest::new);
        this.queryService = queryService;
    }
    
    /**
     * Final, so every subclass reports this same executor name.
     */
    @Override
    protected final String executorName()
    {
        return "federate.connector.query";
    }
    
    /**
     * Builds an empty response and lets readFrom fill it, so fields come off the stream in the
     * order QueryResponse.writeTo wrote them.
     */
    @Override
    protected final QueryResponse readResponse(StreamInput in) throws IOException
    {
        QueryResponse response = new QueryResponse();
        response.readFrom(in);
        return response;
    }
}
