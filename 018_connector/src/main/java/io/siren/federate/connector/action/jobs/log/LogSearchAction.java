/*
 * Serves job log searches as a transport action by filling in the hooks of a generic search base
 * class. The request's job id, level, status and paging window become a JobLog query. The returned
 * total and the JobLog map are wrapped in a LogSearchResponse. A READ-level block check, keyed by
 * the connector's read-block setting, decides whether the search is refused.
 */
package io.siren.federate.connector.action.jobs.log;

import io.siren.federate.connector.action.common.search.AbstractSearchAction;
import io.siren.federate.connector.jobs.JobLog;
import io.siren.federate.connector.jobs.JobLogQuery;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class LogSearchAction extends AbstractSearchAction<JobLog, LogSearchRequest, LogSearchResponse> {

    @Inject
    public LogSearchAction(Settings settings, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                           IndexNameExpressionResolver indexNameExpressionResolver, JobService jobService) {
        // The action name sits under cluster:admin, and LogSearchRequest::new is the reader the
        // base class uses to rebuild incoming requests.
        super(settings, "cluster:admin/federate/connector/jobs/log/search", transportService, clusterService, threadPool, actionFilters,
              indexNameExpressionResolver, jobService, LogSearchRequest::new);
    }

    @Override
    protected LogSearchResponse newResponse() {
        // Produces a response with neither a total nor any logs.
        return new LogSearchResponse();
    }

    @Override
    protected LogSearchResponse buildResponse(LogSearchRequest request, int total, Map<String, JobLog> logs) {
        // The total is passed through as given, so it may count more matches than the map holds
        // when a from/size window cuts the page.
        return new LogSearchResponse(total, logs);
    }

    @Override
    protected QueryBuilder buildQuery(LogSearchRequest request) {
        // The query starts from the job id, then level, status and the from/size window are
        // layered on before build() yields the QueryBuilder; how null filters are treated is left
        // to JobLogQuery.
        return new JobLogQuery(request.getJobId())
            .withLevel(request.getLevel())
            .withStatus(request.getStatus()).withRange(request.getFrom(), request.getSize())
            .build();
    }

    @Override
    protected ClusterBlockException checkBlock(LogSearchRequest request, ClusterState clusterState) {
        // Returns null when no READ block applies to the index named by readBlockSetting, and the
        // exception otherwise, which stops the search.
        return clusterState.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.readBlockSetting.get(settings));
    }

}
