/*
 * Runs ingestion searches on the master node: masterOperation hands the request to executeSearch,
 * which queries the ingestion store with the request's paging, sort and source filter. When the
 * request asks for status and the page holds at least one ingestion, two further asynchronous
 * steps run in order. First the job service fills in the last job of each found ingestion, then a
 * running-jobs request sent through the client collects the jobs in progress, and only then is the
 * listener answered. Every failure along that chain goes to the same listener. A read block on the
 * ingestion index stops the request before it runs.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchAction;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionStore;
import io.siren.federate.connector.jobs.node.GetRunningJobsActionType;
import io.siren.federate.connector.jobs.node.JobStatusRequestBuilder;
import io.siren.federate.connector.jobs.node.JobsNodesResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.codec.SearchResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.client.internal.Client;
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

public class TransportIngestionSearchAction extends ConfigSearchAction<IngestionDocument, IngestionSearchRequest, IngestionSearchResponse> {

    /**
     * Taken from the AuthenticatedClient at construction and used only to send the running-jobs
     * request.
     */
    private final Client client;
    private final JobService jobService;

    @Inject
    public TransportIngestionSearchAction(final Settings settings,
                                          final TransportService transportService,
                                          final ClusterService clusterService,
                                          final ThreadPool threadPool,
                                          final ActionFilters actionFilters,
                                          final JobService jobService,
                                          final AuthenticatedClient client,
                                          final IndexNameExpressionResolver indexNameExpressionResolver,
                                          final IngestionStore ingestionService) {

        super(settings, IngestionSearchAction.ACTION_NAME, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, ingestionService, IngestionSearchRequest::new, IngestionSearchResponse::new);
        this.client = client.getClient();
        this.jobService = jobService;
    }

    private IngestionSearchResponse buildResponse(int totalHits,
                                                        Map<String, IngestionDocument> records,
                                                        Map<String, JobStatus> runningJobs,
                                                        Map<String, IngestionJobStatus> lastJobs) {
        return new IngestionSearchResponse(totalHits, records, runningJobs, lastJobs);
    }

    @Override
    protected IngestionSearchResponse newResponse(IngestionSearchRequest request, int totalHits,
                                                         Map<String, IngestionDocument> records) {
        // Used when status is off or no ingestion matched; the null job maps become empty in the
        // response.
        return new IngestionSearchResponse(totalHits, records, null, null);
    }

    @Override
    protected QueryBuilder buildQuery(IngestionSearchRequest request) {
        // No query is built, so the store search receives null for it.
        return null;
    }

    protected ClusterBlockException buildBlockException(IngestionSearchRequest request, ClusterState state) {
        // Looks for a READ-level block on the index named by the INGESTION_INDEX setting; a
        // non-null result makes the request fail.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.INGESTION_INDEX.get(settings));
    }

    @Override
    protected void executeSearch(IngestionSearchRequest request,
                                 ClusterState state,
                                 ActionListener<IngestionSearchResponse> listener) throws ElasticsearchException {
        // The store search is asynchronous; all follow-up work happens inside its listener, and a
        // store failure goes straight to listener.onFailure.
        getStore().search(request.getFrom(), request.getSize(), buildQuery(request),
                request.getSortField(), request.getSortOrder(), request.getSortType(),
                request.fetchSourceContext(), ActionListener.wrap(result -> {
                    SearchResult searchResult = (SearchResult) result;
                    // The result is untyped, so the hit count and the records are cast to the
                    // types this action stores.
                    final int totalHits = (Integer) searchResult.getTotalHits();
                    final Map<String, IngestionDocument> records = (Map<String, IngestionDocument>) searchResult.getRecords();
                    // when asked for, attach the last and the running job of each ingestion
                    if (request.isStatus() && !records.isEmpty()) {
                        final Map<String, IngestionJobStatus> lastJobs = new HashMap<>();
                        final Map<String, JobStatus> runningJobs = new HashMap<>();
                        // Asks only for ingestion-type jobs of the ids on this page; each returned
                        // log entry is stored under its ingestion name, with its status cast to
                        // IngestionJobStatus.
                        jobService.getLastJobs(records.keySet(), JobType.INGESTION,
                                (name, jobLogEntry) -> lastJobs.put(name, (IngestionJobStatus) jobLogEntry.getJobStatus()),
                                ActionListener.wrap(ignored -> {
                                    // Starts only after the last-job lookup has answered
                                    // successfully; a failure there skips this step and fails the
                                    // listener.
                                    new JobStatusRequestBuilder(client, GetRunningJobsActionType.INSTANCE)
                                            .setJobType(JobType.INGESTION)
                                            .execute(ActionListener.wrap(response -> {
                                                final JobsNodesResponse rsp = (JobsNodesResponse) response;
                                                final List<JobStatus> runningJobList = rsp.getRunningJobs();
                                                // A null list leaves the running-jobs map empty
                                                // instead of failing; each job is stored under its
                                                // job id.
                                                if (runningJobList != null) {
                                                    for (JobStatus jobStatus : runningJobList) {
                                                        runningJobs.put(jobStatus.getJobId(), jobStatus);
                                                    }
                                                }
                                                // The listener is answered only at the end of the
                                                // chain, with the page's hits and records plus both
                                                // job maps.
                                                listener.onResponse(buildResponse(totalHits, records, runningJobs, lastJobs));
                                            }, listener::onFailure));
                                }, listener::onFailure));
                        // Returning here keeps the plain response below from being sent as well.
                        return;
                    }
                    // Reached when status is off or the page is empty; for example, status=true
                    // with no matching ingestion skips both job lookups.
                    listener.onResponse(newResponse(request, totalHits, records));
                }, listener::onFailure)
        );
    }

    protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
        // Casts to IngestionSearchRequest, so this action expects only that request type.
        return buildBlockException((IngestionSearchRequest) request, state);
    }

    @Override
    protected void masterOperation(final MasterNodeRequest request, final ClusterState state,
                                   final ActionListener listener) throws Exception {
        // Runs with the current cluster state, and the untyped listener is passed through to
        // executeSearch.
        executeSearch((IngestionSearchRequest)request, state, listener);
    }
}
