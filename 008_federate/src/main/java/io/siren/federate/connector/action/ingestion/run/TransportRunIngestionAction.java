/*
 * Starts an ingestion run. A request naming an ingestion id is decoded as a
 * ConfigDocumentGetRequest, and doExecute hands it to executeGetRequest. That method asks the
 * IngestionManager for the ingestion and, in the callback, builds an IngestionJob and submits it
 * to the JobService. The listener gets the ingestion id, found=true and the new job id once
 * submitJob returns, while lookup failures and an already-running job go to onFailure. Requests
 * are refused while the configured ingestions index has a read block, and the work runs on the
 * jobs-management executor.
 */
package io.siren.federate.connector.action.ingestion.run;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.ingestion.IngestionJob;
import io.siren.federate.connector.ingestion.IngestionManager;
import io.siren.federate.connector.ingestion.IngestionQueryRunner;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.ConnectorTransportAction;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportRunIngestionAction extends ConnectorTransportAction {

  protected final JobService jobService;

  protected final IngestionManager ingestionService;

  /**
   * Query runner passed to each IngestionJob that executeGetRequest creates.
   */
  protected final IngestionQueryRunner ingestionHandler;

  /**
   * Kept for building IngestionJob; executor() receives the pool as a parameter instead.
   */
  private final ThreadPool threadPool;

  @Inject
  public TransportRunIngestionAction(final Settings settings, final TransportService transportService, final ClusterService clusterService,
      final ThreadPool threadPool, final ActionFilters actionFilters, JobService jobService, IngestionManager ingestionService,
      IngestionQueryRunner ingestionHandler) {
    // ConfigDocumentGetRequest::new is the request reader, so a run request carries only what a
    // config-document get carries, chiefly the id.
    super(settings, RunIngestionAction.ACTION_NAME, transportService, clusterService, actionFilters, ConfigDocumentGetRequest::new, threadPool);
    this.jobService = jobService;
    this.ingestionService = ingestionService;
    this.ingestionHandler = ingestionHandler;
    this.threadPool = threadPool;
  }

  protected ClusterBlockException checkReadBlock(final ConfigDocumentGetRequest request, final ClusterState state) {
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.ingestionsIndexSetting.get(settings));
  }

  @Override
  protected final ExecutorService executor(final ThreadPool threadPool) {
    // Looks up the executor by name, so a pool with this name has to be registered on the node.
    return threadPool.executor("federate.connector.jobs.management");
  }

  @Override
  protected final RunIngestionResponse readResponse(final StreamInput in) throws IOException {
    return new RunIngestionResponse(in);
  }

  protected final void executeGetRequest(final ConfigDocumentGetRequest request, final ActionListener<RunIngestionResponse> listener) {
    // The success callback receives the ingestion as returned by the manager, and the failure
    // callback passes lookup errors straight to the listener.
    ingestionService.getIngestion(request.getId(), decryptedIngestion -> {
      try {
        // The job receives the node settings, the job service and its client, the query runner,
        // the ingestion and the thread pool.
        IngestionJob ingestionJob = new IngestionJob(settings, jobService, ingestionHandler, jobService.getClient(), decryptedIngestion,
            threadPool);
        jobService.submitJob(ingestionJob);
        // This runs only after submitJob returns without throwing. found is true because reaching
        // this callback means the ingestion was retrieved.
        listener.onResponse(new RunIngestionResponse(decryptedIngestion.getId(), true, ingestionJob.getId()));
      } catch (JobService.JobAlreadyRunningException e) {
        listener.onFailure(e);
      }
    }, listener::onFailure);
  }

  @Override
  protected ClusterBlockException checkBlock(ActionRequest request, ClusterState state) {
    // The cast relies on the ConfigDocumentGetRequest reader given to the superclass, which
    // produces every request this action decodes.
    return checkReadBlock((ConfigDocumentGetRequest) request, state);
  }

  @Override
  protected void doExecute(final ActionRequest request, final ActionListener listener) throws Exception {
    // The request is handed over unchanged, and the untyped listener is passed on as the typed
    // listener executeGetRequest expects.
    executeGetRequest((ConfigDocumentGetRequest) request, listener);
  }

}
