package io.siren.federate.connector.search;

import io.siren.federate.connector.document.ConfigDocumentService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Master-node action that runs a paged, sorted search through the document service and wraps the
 * hits in a subclass response.
 */
public abstract class AbstractDocumentSearchAction<Document, Request extends PagedSortRequest<Request>, Response extends ActionResponse> extends TransportMasterNodeAction<Request, Response>
{
	protected final Settings settings;

	private final ConfigDocumentService<Document> documentService;

	protected AbstractDocumentSearchAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, ConfigDocumentService<Document> documentService, Supplier<Request> request)
	{
		super(settings, actionName, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, request);
		this.settings = settings;
		this.documentService = documentService;
	}

	@Override
	protected final String executor()
	{
		// Searches run on the search thread pool, not the master-node default.
		return ThreadPool.Names.SEARCH;
	}

	protected abstract Response buildResponse(Request request, int totalHits, Map<String, Document> documents);

	protected abstract QueryBuilder buildQuery(Request request);

	protected final void searchDocuments(Request request, ClusterState state, ActionListener<Response> listener) throws ElasticsearchException
	{
		final Map<String,Document> records = new HashMap<>();
		// Each hit is stored through records::put, so a repeated key keeps only the last document.
		long totalHits = documentService.search(request.getFrom(), request.getSize(), buildQuery(request), request.getSortField(), request.getSortOrder(), request.getSortType(), records::put);
		// Responses carry an int count. Failing here avoids a wrapped cast, e.g. 2147483648 would
		// become -2147483648.
		if(totalHits > Integer.MAX_VALUE)
			throw new ElasticsearchException("Unexpected total number of document: " + totalHits);
		// Errors thrown by the search propagate from this method; the listener only sees a
		// successful response here.
		listener.onResponse(buildResponse(request, (int)totalHits, records));
	}

	/**
	 * The signature uses raw types, so the cast assumes every request reaching this action is of
	 * the type supplied in the constructor.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void masterOperation(MasterNodeRequest request, ClusterState state, ActionListener listener) throws Exception
	{
		this.searchDocuments((Request)request, state, listener);
	}
}
