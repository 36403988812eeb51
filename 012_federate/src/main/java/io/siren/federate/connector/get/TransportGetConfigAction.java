/*
 * Serves a configuration lookup on the elected master node. The framework first checks for a
 * global metadata-read block; then masterOperation hands the request to handleRequest, which
 * fetches the document from the repository by id and turns it into the subclass's response type.
 * The lookup completes asynchronously through the listener, so nothing is returned directly, and
 * failures that the repository passes to the listener go straight to the caller.
 */
package io.siren.federate.connector.get;

import io.siren.federate.connector.config.ConfigDocument;
import io.siren.federate.connector.config.ConfigProperties;
import io.siren.federate.connector.config.ConfigRepository;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Get connector document transport action
 */
public abstract class TransportGetConfigAction<Document extends ConfigDocument<Document, Properties>, Properties extends ConfigProperties<Properties>, Response extends GetConfigResponse<Document, Properties>> extends TransportMasterNodeAction<GetConfigRequest, Response> {

  protected final Settings settings;
  private final ConfigRepository<Document> documentService;

  @Inject
  public TransportGetConfigAction(Settings settings, String actionName, TransportService transportService,
      ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      ConfigRepository<Document> configDocumentService, Writeable.Reader<Response> responseReader) {
    // Requests are decoded with GetConfigRequest's stream constructor, responses from the master
    // with the subclass-supplied reader, and the work runs on the management thread pool.
    super(actionName, transportService, clusterService, threadPool, actionFilters, GetConfigRequest::new,
        indexNameExpressionResolver, responseReader, threadPool.executor(ThreadPool.Names.MANAGEMENT));
    this.settings = settings;
    this.documentService = configDocumentService;
  }

  /**
   * A blank instance, to be filled by readFrom.
   */
  protected abstract Response newEmptyResponse();

  protected abstract Response buildResponse(String id, Document document);

  @Override
  protected void masterOperation(Task task, GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws Exception {
    // Subclasses may override handleRequest to change how the lookup is served; masterOperation
    // only forwards to it.
    handleRequest(request, state, listener);
  }

  /**
   * listener.map wraps the caller's listener, so an exception thrown by buildResponse is delivered
   * to onFailure rather than escaping; the second argument to get is always passed as false.
   */
  protected void handleRequest(GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws ElasticsearchException {
    // The document is null when nothing matches, and buildResponse must accept that.
    this.documentService.get(request.getId(), false,
        listener.map(configDocument -> buildResponse(request.getId(), configDocument)));
  }

  @Override
  protected ClusterBlockException checkBlock(GetConfigRequest request, ClusterState state) {
    // Returns null when no global METADATA_READ block exists, letting the lookup proceed;
    // otherwise the returned exception blocks it.
    return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
  }

}
