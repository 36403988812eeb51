package io.siren.federate.connector.get;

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
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Get connector document transport action
 */
public abstract class TransportGetConfigAction<Document extends ConfigDocument<Document, Properties>, Properties extends ConfigProperties<Properties>, Response extends GetConfigResponse<Document, Properties>> extends TransportMasterNodeAction<GetConfigRequest, Response> {

  protected final Settings settings;
  private final ConfigDocumentService<Document> documentService;

  @Inject
  public TransportGetConfigAction(Settings settings, String actionName, TransportService transportService,
      ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      ConfigDocumentService<Document> configDocumentService) {
    super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
        indexNameExpressionResolver, GetConfigRequest::new);
    this.settings = settings;
    this.documentService = configDocumentService;
  }

  /**
   * Lookups run on the management pool rather than on a transport thread.
   */
  @Override
  protected final String executor() {
    return ThreadPool.Names.MANAGEMENT;
  }

  /**
   * This supplies the blank instance that newResponse hands to the transport layer to fill by
   * readFrom.
   */
  protected abstract Response newEmptyResponse();

  protected abstract Response buildResponse(String id, Document document);

  @Override
  protected void masterOperation(GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws Exception {
    handleRequest(request, state, listener);
  }

  /**
   * This is not final, so subclasses may replace the lookup.
   */
  protected void handleRequest(GetConfigRequest request, ClusterState state,
      ActionListener<Response> listener) throws ElasticsearchException {
    // The document is null when nothing matches, and buildResponse must accept that. Exceptions
    // from get are thrown, not passed to the listener.
    final Document configDocument = this.documentService.get(request.getId(), request.getVersion(), false);
    listener.onResponse(buildResponse(request.getId(), configDocument));
  }

  @Override
  protected Response newResponse() {
    return newEmptyResponse();
  }

}
