/*
 * Answers searches over stored ingestion configurations and, on request, adds job state.
 * masterOperation runs one page of the search through the config document service inherited from
 * ConfigSearchAction. When the request asks for status and the page holds records, it first
 * fetches the latest ingestion job logs for those record ids, then requests the running ingestion
 * jobs, and only then answers. The two job maps belong to a single request and are filled by
 * callbacks before the final response is built. A failure at any of the three steps goes to the
 * caller's listener.
 */
package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchAction;
import io.siren.federate.connector.action.job.runningjobs.GetRunningJobsAction;
import io.siren.federate.connector.action.job.runningjobs.GetRunningJobsRequestBuilder;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsResponse;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionManager;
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
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action used to search for ingestion configurations.
 */
public class TransportSearchIngestionAction extends ConfigSearchAction<IngestionDocument, IngestionSearchRequest, IngestionSearchResponse> {

    /**
     * Client unwrapped from the injected AuthClient; the running-jobs request is sent through it.
     */
    private final Client client;
    /**
     * Source of the latest job logs for the configurations on the current page.
     */
    private final JobService jobService;

    @Inject
    public TransportSearchIngestionAction(final Settings settings,
                                          final TransportService transportService,
                                          final ClusterService clusterService,
                                          final ThreadPool threadPool,
                                          final ActionFilters actionFilters,
                                          final JobService jobService,
                                          final AuthClient client,
                                          final IndexNameExpressionResolver indexNameExpressionResolver,
                                          final IngestionManager ingestionService) {
        // The request and response constructor references serve as stream readers, so the
        // transport layer can deserialize both types.
        super(settings, SearchIngestionAction.ACTION_NAME, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, ingestionService, IngestionSearchRequest::new, IngestionSearchResponse::new);
        this.client = client.getClient();
        this.jobService = jobService;
    }

    /**
     * Used when no job status is wanted, or when the page is empty, so both job maps in the
     * response are null.
     */
    @Override
    protected IngestionSearchResponse buildResponse(final IngestionSearchRequest request,
                                                    final int totalHits,
                                                    final Map<String, IngestionDocument> records) {
        return new IngestionSearchResponse(totalHits, records, null, null);
    }

    /**
     * Used on the status path, where both job maps are non-null but may be empty.
     */
    private IngestionSearchResponse buildResponse(final int totalHits,
                                                  final Map<String, IngestionDocument> records,
                                                  final Map<String, JobStatus> runningJobs,
                                                  final Map<String, IngestionJobStatus> lastJobs) {
        return new IngestionSearchResponse(totalHits, records, runningJobs, lastJobs);
    }

    /**
     * Returns null, so the search in masterOperation receives a null query from this class.
     */
    @Override
    protected QueryBuilder buildQuery(final IngestionSearchRequest request) {
        return null;
    }

    @Override
    protected ClusterBlockException checkBlock(final IngestionSearchRequest request, final ClusterState state) {
        // A read block on the ingestions index rejects the search; a null return means not
        // blocked.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.ingestionsIndexSetting.get(settings));
    }

    /**
     * Searches the ingestion configurations and, when the request asks for it, adds the last and the
     * running ingestion jobs of the found configurations.
     */
    @Override
    protected void masterOperation(final Task esTask,
                                   final IngestionSearchRequest request,
                                   final ClusterState state,
                                   final ActionListener<IngestionSearchResponse> listener) throws ElasticsearchException {
        getConfigDocumentService().search(request.getFrom(),
                request.getSize(),
                buildQuery(request),
                request.getSortField(),
                request.getSortOrder(),
                request.getSortType(),
                request.fetchSourceContext(),
                ActionListener.wrap(searchResult -> {
                    // The search result pairs the total hit count with the records of this page
                    // keyed by id.
                    final int totalHits = searchResult.getTotal();
                    final Map<String, IngestionDocument> records = searchResult.getDocuments();
                    // An empty page skips both job lookups, so the answer then carries null job
                    // maps even when status was requested.
                    if (request.isStatus() && !records.isEmpty()) {
                        // Keyed by the job id that fetchLatestLogs hands to the callback; only ids
                        // of this page are looked up.
                        final Map<String, IngestionJobStatus> lastJobs = new HashMap<>();
                        // Filled with the running jobs once the logs lookup completes; the
                        // running-jobs request is not sent before that point.
                        final Map<String, JobStatus> runningJobs = new HashMap<>();
                        // The lookup is limited to the ids of this page; each job log found is
                        // passed to the callback, whose cast requires an ingestion job status.
                        this.jobService.fetchLatestLogs(
                            records.keySet(),
                            JobType.INGESTION,
                            (jobId, jobLog) -> lastJobs.put(jobId, (IngestionJobStatus) jobLog.getProperties()),
                            ActionListener.wrap(
                                (Void nothing) -> new GetRunningJobsRequestBuilder(
                                client,
                                GetRunningJobsAction.INSTANCE)
                                .setJobType(JobType.INGESTION)
                                .execute(
                                    ActionListener.wrap((RunningJobsResponse rsp) -> {
                                        // The running-jobs request is filtered only by the
                                        // ingestion job type, so this list can include jobs whose
                                        // ids are not on the current page.
                                        final List<JobStatus> runningJobList = rsp.getJobs();
                                        // A null list leaves runningJobs empty and the response is
                                        // still sent.
                                        if (runningJobList != null) {
                                            for (JobStatus jobStatus: runningJobList) {
                                                // Keyed by each status's id, so when two statuses
                                                // share an id the later one replaces the earlier.
                                                runningJobs.put(jobStatus.getId(), jobStatus);
                                            }
                                        }
                                        // Sent only after the page search, the job log lookup and
                                        // the running-jobs request have all succeeded.
                                        listener.onResponse(buildResponse(
                                            totalHits,
                                            records,
                                            runningJobs,
                                            lastJobs));
                                    }, listener::onFailure)
                                ),
                                listener::onFailure)
                        );
                    } else {
                        // The status is not requested or the page is empty, so the overridden
                        // buildResponse fills in null job maps.
                        listener.onResponse(buildResponse(request, totalHits, records));
                    }
                }, listener::onFailure)
        );
    }

}
