package io.siren.federate.connector.transport;

import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.get.GetConfigResponse;
import io.siren.federate.connector.document.ConfigDocument;
import io.siren.federate.connector.document.ConfigDocumentService;
import io.siren.federate.connector.document.ConfigProperties;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action for connector
 */
public abstract class TransportConfigAction<Document extends ConfigDocument<Document, Properties>, Properties extends ConfigProperties<Properties>, Response extends GetConfigResponse<Document, Properties>> extends TransportMasterNodeAction<GetConfigRequest, Response> {

  protected final Settings settings;
  private final ConfigDocumentService<Document> documentService;

  /**
   * Unlike the get action, this does not override newResponse, so concrete subclasses must supply
   * it.
   */
  protected TransportConfigAction(Settings settings, String actionName, TransportService transportService,
      ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      ConfigDocumentService<Document> configDocumentService) {
    super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
        indexNameExpressionResolver, GetConfigRequest::new);
    this.settings = settings;
    this.documentService = configDocumentService;
  }

  @Override
  protected final String executor() {
    // The executor is looked up by this name, so a thread pool with exactly this name has to be
    // registered.
    return "federate.connector.internal";
  }

  /**
   * The document may be null when the id is not found.
   */
  protected abstract Response buildResponse(String id, Document document);

  @Override
  protected void masterOperation(GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws Exception {
    handleRequest(request, state, listener);
  }

  /**
   * This is final, so every subclass uses the same lookup and reply path.
   */
  protected final void handleRequest(GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws ElasticsearchException {
    // Exceptions from get are thrown out of masterOperation rather than passed to the listener.
    final Document configDocument = this.documentService.get(request.getId(), request.getVersion(), false);
    listener.onResponse(buildResponse(request.getId(), configDocument));
  }

}
