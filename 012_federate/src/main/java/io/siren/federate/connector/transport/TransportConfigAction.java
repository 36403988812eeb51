/*
 * Serves a configuration lookup on the elected master node, like the get transport action but on
 * its own executor. masterOperation forwards to handleRequest, which fetches the document by id
 * from the repository and lets the subclass build the response, all asynchronously through the
 * listener. handleRequest is final here, so subclasses shape only the response. A global
 * metadata-read block stops the request before it reaches masterOperation.
 */
package io.siren.federate.connector.transport;

import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.get.GetConfigResponse;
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
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action for connector
 */
public abstract class TransportConfigAction<Document extends ConfigDocument<Document, Properties>, Properties extends ConfigProperties<Properties>, Response extends GetConfigResponse<Document, Properties>> extends TransportMasterNodeAction<GetConfigRequest, Response> {

  protected final Settings settings;
  private final ConfigRepository<Document> documentService;

  /**
   * Concrete subclasses supply the reader of their responses.
   */
  protected TransportConfigAction(Settings settings, String actionName, TransportService transportService,
      ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      ConfigRepository<Document> configDocumentService, Writeable.Reader<Response> responseReader) {
    // The executor is looked up by the name federate.connector.internal, which must already be
    // registered with the thread pool when this action is constructed. Requests decode with
    // GetConfigRequest's stream constructor and responses with the subclass's reader.
    super(actionName, transportService, clusterService, threadPool, actionFilters, GetConfigRequest::new,
        indexNameExpressionResolver, responseReader, threadPool.executor("federate.connector.internal"));
    this.settings = settings;
    this.documentService = configDocumentService;
  }

  /**
   * Receives the id from the request and the document as the repository delivered it, and must
   * produce the response sent back to the caller.
   */
  protected abstract Response buildResponse(String id, Document document);

  @Override
  protected void masterOperation(Task task, GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws Exception {
    handleRequest(request, state, listener);
  }

  /**
   * Failures from the repository and exceptions thrown by buildResponse both reach the listener's
   * onFailure through listener.map.
   */
  protected final void handleRequest(GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws ElasticsearchException {
    this.documentService.get(request.getId(), false,
        listener.map(configDocument -> buildResponse(request.getId(), configDocument)));
  }

  @Override
  protected ClusterBlockException checkBlock(GetConfigRequest request, ClusterState state) {
    return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
  }

}
