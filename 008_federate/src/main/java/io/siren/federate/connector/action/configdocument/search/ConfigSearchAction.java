/*
 * Runs a paged, sorted search over stored configuration documents as a master-node transport
 * action. A request that reaches the master goes through masterOperation to executeSearch, which
 * takes the paging, sort and source-filtering options from the request and asks the subclass for
 * the query. It then hands them all to the shared document store. The store answers
 * asynchronously: its total and document map go to the subclass's buildResponse, and any store
 * failure goes straight to the caller's listener.
 */
package io.siren.federate.connector.action.configdocument.search;

import io.siren.federate.connector.configdocument.ConfigDocumentStore;
import io.siren.federate.core.util.SearchResult;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Searches configuration documents on the master node.
 */
public abstract class ConfigSearchAction<
  Document,
  Request extends ConfigSearchRequest<Request>,
  Response extends ActionResponse>
  extends TransportMasterNodeAction<Request, Response> {

  /**
   * Store that holds the documents and runs the search; it is private, so subclasses reach it only
   * through getConfigDocumentService.
   */
  private final ConfigDocumentStore<Document> configDocumentService;

  /**
   * Node settings.
   */
  protected final Settings settings;

  protected ConfigSearchAction(
    final Settings settings,
    final String actionName,
    final TransportService transportService,
    final ClusterService clusterService,
    final ThreadPool threadPool,
    final ActionFilters actionFilters,
    final IndexNameExpressionResolver indexNameExpressionResolver,
    final ConfigDocumentStore<Document> configDocumentService,
    final Writeable.Reader<Request> request,
    final Writeable.Reader<Response> response) {

    // The request and response readers let the base class deserialize the concrete types, and the
    // management executor means the master operation runs on the management thread pool.
    super(
      actionName,
      transportService,
      clusterService,
      threadPool,
      actionFilters,
      request,
      indexNameExpressionResolver,
      response,
      threadPool.executor(ThreadPool.Names.MANAGEMENT));

    this.settings = settings;
    this.configDocumentService = configDocumentService;
  }

  protected final ConfigDocumentStore<Document> getConfigDocumentService() {
    return configDocumentService;
  }

  /**
   * Called once for each successful search, with the total the store reported and the documents
   * keyed by id, to turn them into the concrete response type.
   */
  protected abstract Response buildResponse(
    Request request,
    int totalHits,
    Map<String, Document> documents);

  /**
   * Called during executeSearch for every request, so the query can depend on any
   * subclass-specific request fields.
   */
  protected abstract QueryBuilder buildQuery(Request request);

  @Override
  protected void masterOperation(
    Task task,
    Request request,
    ClusterState state,
    ActionListener<Response> listener) throws Exception {

    executeSearch(task, request, state, listener);
  }

  /**
   * ActionListener.wrap also routes an exception thrown by buildResponse to listener.onFailure, so
   * the caller is answered even when building the response fails.
   */
  protected void executeSearch(Task esTask, Request request, ClusterState state, ActionListener<Response> listener)
    throws ElasticsearchException {

    configDocumentService.search(
      request.getFrom(),
      request.getSize(),
      buildQuery(request),
      request.getSortField(),
      request.getSortOrder(),
      request.getSortType(),
      request.fetchSourceContext(),
      ActionListener.wrap(result -> listener.onResponse(
        buildResponse(request, result.getTotal(), result.getDocuments())), listener::onFailure));
  }
}
