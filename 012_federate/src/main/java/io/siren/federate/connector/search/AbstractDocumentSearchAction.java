/*
 * Runs a paged, sorted search over stored configuration documents on the master node, using the
 * SEARCH thread pool. masterOperation hands the request to searchDocuments. searchDocuments asks
 * the ConfigRepository for one page matching the subclass's query and turns the result into a
 * response through the subclass's buildResponse. The request is refused while the cluster holds a
 * global block on metadata reads.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.config.ConfigRepository;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractDocumentSearchAction<Document, Request extends PagedSortRequest<Request>, Response extends ActionResponse> extends TransportMasterNodeAction<Request, Response>
{
	protected final Settings settings;

	/**
	 * Repository that runs the actual search; subclasses reach it only through searchDocuments.
	 */
	private final ConfigRepository<Document> documentService;

	protected AbstractDocumentSearchAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, ConfigRepository<Document> documentService, Writeable.Reader<Request> request, Writeable.Reader<Response> response)
	{
		super(actionName, transportService, clusterService, threadPool, actionFilters, request, indexNameExpressionResolver, response, threadPool.executor(ThreadPool.Names.SEARCH));
		this.settings = settings;
		this.documentService = documentService;
	}

	/**
	 * Receives the request, the total number of matches and the page of documents as the
	 * repository returned them.
	 */
	protected abstract Response buildResponse(Request request, int totalHits, Map<String, Document> documents);

	/**
	 * Called once per search to supply the query passed to the repository.
	 */
	protected abstract QueryBuilder buildQuery(Request request);

	/**
	 * Final so subclasses that override masterOperation can still reuse it. A failure from the
	 * repository or thrown by buildResponse reaches the listener's onFailure through listener.map.
	 */
	protected final void searchDocuments(Request request, ClusterState state, ActionListener<Response> listener) throws ElasticsearchException
	{
		// The repository fails the search when the total does not fit the int count that responses
		// carry.
		documentService.search(request.getFrom(), request.getSize(), buildQuery(request), request.getSortField(), request.getSortOrder(), request.getSortType(), null,
			listener.map(result -> buildResponse(request, result.first(), result.second())));
	}

	@Override
	protected void masterOperation(Task task, Request request, ClusterState state, ActionListener<Response> listener) throws Exception
	{
		this.searchDocuments(request, state, listener);
	}

	/**
	 * A global METADATA_READ block makes the request fail before masterOperation runs; returning
	 * null lets it through.
	 */
	@Override
	protected ClusterBlockException checkBlock(Request request, ClusterState state)
	{
		return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
	}
}
