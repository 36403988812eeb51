/*
 * Serves job log searches on top of the shared ConfigSearchAction. This class supplies three
 * hooks: how the request becomes a query, how the hits become a SearchJobLogResponse, and which
 * index must be readable. JobService and the stream constructors of the request and the response
 * are handed to the base class, which handles the transport side.
 */
package io.siren.federate.connector.action.job.searchjoblog;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchAction;
import io.siren.federate.connector.job.JobQueryBuilder;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatusResponse;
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

public class TransportSearchJobLogAction extends ConfigSearchAction<JobStatusResponse, SearchJobLogRequest, SearchJobLogResponse> {
    @Inject
    public TransportSearchJobLogAction(final Settings settings,
                                       final TransportService transportService,
                                       final ClusterService clusterService,
                                       final ThreadPool threadPool,
                                       final ActionFilters actionFilters,
                                       final IndexNameExpressionResolver indexNameExpressionResolver,
                                       final JobService jobService) {
        // The settings given to the base class are the ones checkBlock later reads to find the job
        // logs index name.
        super(
                settings,
                SearchJobLogAction.ACTION_NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                indexNameExpressionResolver,
                jobService,
                SearchJobLogRequest::new,
                SearchJobLogResponse::new);
    }

    @Override
    protected SearchJobLogResponse buildResponse(final SearchJobLogRequest request, final int totalHits, final Map<String, JobStatusResponse> records) {
        // totalHits and the records map are used as given; the map keys become the document ids of
        // the response.
        return new SearchJobLogResponse(totalHits, records);
    }

    @Override
    protected QueryBuilder buildQuery(final SearchJobLogRequest request) {
        // Starts from the job type, then adds the job id, state and start-time range from the
        // request. The time bounds arrive as JobQueryBuilder.UNSET when the request builder was
        // given null.
        return new JobQueryBuilder(request.getJobType())
                .withJobId(request.getJobId())
                .withState(request.getState())
                .withStartTimeRange(request.getStartTimeFrom(), request.getStartTimeTo())
                .toQuery();
    }

    @Override
    protected ClusterBlockException checkBlock(final SearchJobLogRequest request, final ClusterState state) {
        // Refuses the search when a READ-level block applies to the job logs index, whose name
        // ConnectorSettings.joblogsIndexSetting gives from the node settings. A null result means
        // the index is not blocked.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.joblogsIndexSetting.get(settings));
    }
}
