package io.siren.federate.connector.index;

import io.siren.federate.connector.config.ConfigRepository;


import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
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
 * Index connector transport action
 */
public abstract class TransportIndexConfigAction<Document, Request extends MasterNodeRequest<Request>> extends
    TransportMasterNodeAction<Request, IndexConfigResponse> {

  protected final Settings settings;
  private final ConfigRepository<Document> documentService;

  @Inject
  public TransportIndexConfigAction(Settings settings, String actionName, TransportService transportService,
      ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      ConfigRepository<Document> configDocumentService, Writeable.Reader<Request> request) {
    // Requests are decoded with the subclass's reader, responses with IndexConfigResponse's stream
    // constructor, and the save runs on the management thread pool.
    super(actionName, transportService, clusterService, threadPool, actionFilters, request,
        indexNameExpressionResolver, IndexConfigResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
    this.settings = settings;
    this.documentService = configDocumentService;
  }

  /**
   * This is final so an empty response of this action always has this exact type.
   */
  protected final IndexConfigResponse createResponse() {
    return new IndexConfigResponse();
  }

  protected abstract Document toDocument(Request request);

  @Override
  protected final void masterOperation(Task task, Request request, ClusterState state,
      ActionListener<IndexConfigResponse> listener) throws ElasticsearchException {
    this.documentService.save(toDocument(request), listener.map(indexResponse ->
      new IndexConfigResponse(indexResponse.getId(), indexResponse.getVersion(),
          indexResponse.getResult() == DocWriteResponse.Result.CREATED)));
  }

  @Override
  protected ClusterBlockException checkBlock(Request request, ClusterState state) {
    // Any global METADATA_WRITE block makes this return an exception that stops the save; null
    // lets it run.
    return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
  }

}
