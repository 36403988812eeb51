/*
 * Serves the job-log search transport action registered under
 * cluster:admin/federate/connector/jobs/log/search. Its overrides supply the parts that the
 * ConfigSearchAction base needs. checkBlock refuses the request while the job logs index is
 * read-blocked, and buildQuery turns the request's filters into a query. buildResponse wraps the
 * matching records and the total hit count in a JobLogsResponse. The constructor also hands the
 * base class the request and response stream readers, so both can be rebuilt from the wire.
 */
package io.siren.federate.connector.jobs.log;

import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogRequest;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchAction;
import io.siren.federate.connector.job.JobStatusResponse;
import io.siren.federate.connector.job.JobQueryBuilder;
import io.siren.federate.connector.job.JobService;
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

public class JobLogsSearchAction extends ConfigSearchAction<JobStatusResponse, SearchJobLogRequest, JobLogsResponse> {
    /**
     * Constructs an JobLogsSearchAction.
     *
     * @param settings Node settings.
     * @param transportService The transport service.
     * @param clusterService The cluster service.
     * @param threadPool The thread pool.
     * @param actionFilters The action filters.
     * @param indexNameExpressionResolver The index name expression resolver.
     * @param jobService A JobService instance.
     */
    @Inject
    public JobLogsSearchAction(final Settings settings, final TransportService transportService, final ClusterService clusterService,
                               final ThreadPool threadPool, final ActionFilters actionFilters,
                               final IndexNameExpressionResolver indexNameExpressionResolver,
                               final JobService jobService) {
        super(settings, "cluster:admin/federate/connector/jobs/log/search", transportService, clusterService,
              threadPool, actionFilters, indexNameExpressionResolver, jobService,
              SearchJobLogRequest::new, JobLogsResponse::new);
    }

    @Override
    protected JobLogsResponse buildResponse(final SearchJobLogRequest request, final int totalHits, final Map<String, JobStatusResponse> records) {
        return new JobLogsResponse(totalHits, records);
    }

    @Override
    protected QueryBuilder buildQuery(final SearchJobLogRequest request) {
        // Each filter from the request is chained onto a query builder seeded with the job type.
        // The start-time bounds are passed through as stored on the request; the request builder
        // stores -1 when a bound is given as null.
        return new JobQueryBuilder(request.getJobType())
                        .withJobId(request.getJobId())
                        .withState(request.getState())
                        .withStartTimeRange(request.getStartTimeFrom(), request.getStartTimeTo())
                        .toQuery();
    }

    @Override
    protected ClusterBlockException checkBlock(final SearchJobLogRequest request, final ClusterState state) {
        // The index name is read from the node settings on each call, so the check follows the
        // configured job logs index. indexBlockedException returns null when that index has no
        // READ block, and a null result lets the request proceed.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.joblogsIndexSetting.get(settings));
    }
}
