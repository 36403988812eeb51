package io.siren.federate.connector.index;

import io.siren.federate.connector.document.ConfigDocumentService;

import java.io.IOException;
import java.util.function.Supplier;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Index connector transport action
 */
public abstract class TransportIndexConfigAction<Document, Request extends MasterNodeRequest<Request>> extends
    TransportMasterNodeAction<Request, IndexConfigResponse> {

  protected final Settings settings;
  private final ConfigDocumentService<Document> documentService;

  @Inject
  public TransportIndexConfigAction(Settings settings, String actionName, TransportService transportService,
      ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      ConfigDocumentService<Document> configDocumentService, Supplier<Request> request) {
    super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
        indexNameExpressionResolver, request);
    this.settings = settings;
    this.documentService = configDocumentService;
  }

  @Override
  protected final String executor() {
    return ThreadPool.Names.MANAGEMENT;
  }

  @Override
  protected IndexConfigResponse newResponse() {
    return createResponse();
  }

  /**
   * This is final so the empty instance used for deserialization always has this exact type.
   */
  protected final IndexConfigResponse createResponse() {
    return new IndexConfigResponse();
  }

  protected abstract Document toDocument(Request request);

  @Override
  protected final void masterOperation(Request request, ClusterState state,
      ActionListener<IndexConfigResponse> listener) throws ElasticsearchException {
    try {
      IndexResponse indexResponse = this.documentService.index(toDocument(request));
      // created is true only for a new document. Overwriting an existing id reports false with the
      // new version.
      listener.onResponse(new IndexConfigResponse(indexResponse.getId(), indexResponse.getVersion(),
          indexResponse.getResult() == DocWriteResponse.Result.CREATED));
    } catch (IOException e) {
      listener.onFailure(e);
    }
  }

}
