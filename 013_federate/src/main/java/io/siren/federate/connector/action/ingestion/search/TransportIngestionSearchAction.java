/*
 * Answers ingestion configuration searches by paging through the stored ingestion documents and,
 * when the request asks for status, enriching the hits with job data. Control passes through a
 * chain of listeners: first the document search, then a fetch of the latest ingestion job log for
 * each returned id, then a request for running ingestion jobs, and only then the response. A
 * failure at any step goes straight to the caller's listener. The two job maps are filled by those
 * callbacks before the final response reads them.
 */
package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchAction;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionManager;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.util.SearchResult;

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

import io.siren.federate.connector.action.job.runningjobs.GetRunningJobsAction;
import io.siren.federate.connector.action.job.runningjobs.GetRunningJobsRequestBuilder;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsResponse;

public class TransportIngestionSearchAction extends ConfigSearchAction<IngestionDocument, IngestionSearchRequest, IngestionSearchResponse> {

  private final Client client;
  private final JobService jobService;

  @Inject
  public TransportIngestionSearchAction(final Settings settings, final TransportService transportService,
                                        final ClusterService clusterService, final ThreadPool threadPool,
                                        final ActionFilters actionFilters, final JobService jobService,
                                        final AuthClient client, IndexNameExpressionResolver indexNameExpressionResolver,
                                        final IngestionManager ingestionService) {
    super(settings, IngestionSearchAction.ACTION_NAME, transportService, clusterService, threadPool, actionFilters,
        indexNameExpressionResolver, ingestionService, IngestionSearchRequest::new, IngestionSearchResponse::new);
    // Keeps the plain client taken from AuthClient; it sends the running jobs request below.
    this.client = client.getClient();
    this.jobService = jobService;
  }

  /**
   * Used only for status searches; the inherited overload below passes null for both job maps.
   */
  private IngestionSearchResponse buildResponse(int total, Map<String, IngestionDocument> records, Map<String, JobStatus> jobs, Map<String, IngestionJobStatus> lastJobExecutions) {
    return new IngestionSearchResponse(total, records, jobs, lastJobExecutions);
  }

  @Override
  protected IngestionSearchResponse buildResponse(IngestionSearchRequest request, int total, Map<String, IngestionDocument> records) {
    return new IngestionSearchResponse(total, records, null, null);
  }

  @Override
  protected QueryBuilder buildQuery(IngestionSearchRequest request) {
    // No query is built for ingestion searches, so the document search receives null here.
    return null;
  }

  @Override
  protected ClusterBlockException checkBlock(IngestionSearchRequest request, ClusterState state) {
    // Reads the ingestions index name from settings; a read block on that index stops the search.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.ingestionsIndexSetting.get(settings));
  }

  @Override
  protected void masterOperation(final Task task, final IngestionSearchRequest request, final ClusterState state, final ActionListener<IngestionSearchResponse> listener) throws ElasticsearchException {
    getConfigDocumentService().search(request.getFrom(), request.getSize(), buildQuery(request),
        request.getSortField(), request.getSortOrder(), request.getSortType(), request.fetchSourceContext(),
        ActionListener.wrap((SearchResult<Integer, Map<String, IngestionDocument>> searchResult) -> {
          final int total = searchResult.getTotal();
          final Map<String, IngestionDocument> records = searchResult.getDocuments();
          // Extra information is needed
          if (request.isStatus() && !records.isEmpty()) {
            final Map<String, IngestionJobStatus> lastJobExecutions = new HashMap<>();
            final Map<String, JobStatus> jobStatuses = new HashMap<>();
            // Get last job execution for all ingestion configs found
            jobService.fetchLatestLogs(records.keySet(), JobType.INGESTION, (id, jobLog) -> lastJobExecutions.put(id, (IngestionJobStatus) jobLog.getProperties()), ActionListener.wrap((v) -> {
              // Get all running ingestion jobs
              new GetRunningJobsRequestBuilder(client, GetRunningJobsAction.INSTANCE)
                  .setJobType(JobType.INGESTION)
                  .execute(ActionListener.wrap((RunningJobsResponse jobsResponse) -> {
                    // The running jobs request filters only by job type, not by the ids on this
                    // page. Each status is keyed by its getId value, and a null job list leaves
                    // the map empty.
                    final List<JobStatus> jobs = jobsResponse.getJobs();
                    if (jobs != null) {
                      for (final JobStatus status : jobs) {
                        jobStatuses.put(status.getId(), status);
                      }
                    }
                    // This runs only inside the running jobs callback, which is itself started
                    // from the log fetch's listener, so both steps have answered by now.
                    listener.onResponse(buildResponse(total, records, jobStatuses, lastJobExecutions));
                  }, listener::onFailure));
            }, listener::onFailure));
          } else {
            listener.onResponse(buildResponse(request, total, records));
          }
        }, listener::onFailure));
  }
}
