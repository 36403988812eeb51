/*
 * Serves the ingestion search. masterOperation runs a paged, sorted search through the document
 * service with the request's source filtering and no query. When the status flag is set and there
 * are hits, it adds job information to the reply. That step is a chain of asynchronous calls:
 * JobService sends the last job log of each found ingestion into one map, then a job client lists
 * running ingestion jobs into a second map keyed by target id, and only after both does the
 * listener get the combined response. A failure at any step goes straight to the listener, and a
 * read block on the connector index refuses the action.
 */
package io.siren.federate.connector.ingestion.search;

import io.siren.federate.connector.search.AbstractSearchAction;
import io.siren.federate.connector.action.job.running.client.JobClientFactory;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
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

/**
 * Implementation for the search ingestion action.
 */
public class TransportSearchIngestionAction extends AbstractSearchAction<DecryptedIngestion, SearchIngestionRequest, SearchIngestionResponse> {

    /**
     * This client is unwrapped from AuthenticatedClient at construction and is used only to list
     * running jobs.
     */
    private final Client client;
    private final JobService jobService;

    @Inject
    public TransportSearchIngestionAction(Settings settings, TransportService transportService,
                                          ClusterService clusterService, ThreadPool threadPool,
                                          ActionFilters actionFilters, JobService jobService,
                                          AuthenticatedClient client,
                                          IndexNameExpressionResolver indexNameExpressionResolver,
                                          IngestionService ingestionService) {
        super(settings, "cluster:admin/federate/connector/ingestion/search", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, ingestionService, SearchIngestionRequest::new);
        this.client = client.getClient();
        this.jobService = jobService;
    }

    @Override
    protected SearchIngestionResponse newResponse() {
        // The returned response has null job maps until readFrom fills them.
        return new SearchIngestionResponse();
    }

    /**
     * Constructs the response.
     *
     * @param totalHits total number of hits
     * @param records the ingestion
     * @param runningJobs the current running jobs
     * @param lastJobs the last job status of each ingestion
     * @return a search ingestion response
     */
    private SearchIngestionResponse buildResponse(int totalHits,
                                                  Map<String, DecryptedIngestion> records,
                                                  Map<String, JobStatus> runningJobs,
                                                  Map<String, IngestionJobStatus> lastJobs) {
        // This private overload is used on the status path to pass the two collected job maps.
        return new SearchIngestionResponse(totalHits, records, runningJobs, lastJobs);
    }

    @Override
    protected SearchIngestionResponse buildResponse(SearchIngestionRequest request, int totalHits, Map<String, DecryptedIngestion> records) {
        // Passing null maps here makes the response use empty ones, so no "_run" or "_last" fields
        // appear.
        return new SearchIngestionResponse(totalHits, records, null, null);
    }

    @Override
    protected QueryBuilder buildQuery(SearchIngestionRequest request) {
        // The query is always null, so hits are selected only by paging and sort, and shaped by
        // the source context.
        return null;
    }

    @Override
    protected ClusterBlockException checkBlock(SearchIngestionRequest request, ClusterState state) {
        // READ is checked because searching only reads the connector index.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.INDEX_NAME.get(settings));
    }

    @Override
    protected void masterOperation(SearchIngestionRequest request, ClusterState state,
                                   ActionListener<SearchIngestionResponse> listener) throws ElasticsearchException {
        getDocumentService().search(request.getFrom(), request.getSize(), buildQuery(request),
                request.getSortField(),
                request.getSortOrder(),
                request.getSortType(),
                request.fetchSource(),
                ActionListener.wrap(
                        result -> {
                            // totalHits and records are captured so the innermost callback can
                            // build the response after the job lookups finish.
                            int totalHits = result.getTotalHits();
                            Map<String, DecryptedIngestion> records = result.getRecords();
                            // Job lookups are skipped when status was not requested or the page is
                            // empty. For example, a from beyond the last hit gives empty records
                            // and a plain response with no job calls.
                            if (request.isStatus() && !records.isEmpty()) {
                                // Both maps are filled by the callbacks below and read only in the
                                // innermost callback, once both lookups have completed.
                                Map<String, IngestionJobStatus> lastJobs = new HashMap<>();
                                Map<String, JobStatus> runningJobs = new HashMap<>();
                                // Only the ids on the current page are asked about. Each returned
                                // log's status is cast to IngestionJobStatus, so a log of another
                                // status type would fail with a ClassCastException inside the
                                // callback.
                                jobService.getLastJobLogs(records.keySet(), JobType.INGESTION,
                                        (jobId, jobLog) -> lastJobs.put(jobId, (IngestionJobStatus) jobLog.getStatus()),
                                        ActionListener.wrap(
                                                result2 -> JobClientFactory.create(client).setJobType(JobType.INGESTION)
                                                        .execute(ActionListener.wrap(
                                                                jobsResponse -> {
                                                                    // A null job list is treated like an empty one,
                                                                    // leaving the running map empty.
                                                                    List<JobStatus> runningJobList = jobsResponse.getJobs();
                                                                    if (runningJobList != null) {
                                                                        for (JobStatus jobStatus : runningJobList) {
                                                                            // Entries are keyed by target id, so if two running
                                                                            // jobs share a target, the later one in the list
                                                                            // replaces the earlier one.
                                                                            runningJobs.put(jobStatus.getTargetId(), jobStatus);
                                                                        }
                                                                    }
                                                                    // The full overload is used here, so each hit can
                                                                    // show both "_run" and "_last".
                                                                    listener.onResponse(buildResponse(totalHits, records, runningJobs, lastJobs));
                                                                },
                                                                listener::onFailure)),
                                                listener::onFailure)
                                );
                            } else {
                                // This is the plain path without job maps, taken when status is
                                // off or no records were found.
                                listener.onResponse(buildResponse(request, totalHits, records));
                            }
                        },
                        listener::onFailure)
        );
    }
}
