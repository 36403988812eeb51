/*
 * Base for master-node search actions over a DocumentStore. The request's paging, sorting and
 * source filtering go to the store's search. The subclass supplies the query and turns the total
 * hit count and the documents into its own response type. masterOperation only delegates to
 * searchOperation, and the work runs on the management thread pool. Store failures reach the
 * caller's listener unchanged.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.SearchResult;
import io.siren.federate.connector.store.DocumentStore;

import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractSearchAction<Document, Request extends AbstractSearchRequest<Request>, Response extends ActionResponse>
        extends TransportMasterNodeAction<Request, Response> {

    /**
     * Store that is queried on every search; subclasses get it through getDocumentService.
     */
    private final DocumentStore<Document> documentService;

    protected final Settings settings;

    protected AbstractSearchAction(Settings settings, String actionName, TransportService transportService,
            ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver, DocumentStore<Document> configDocumentService,
            Supplier<Request> requestSupplier) {
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, requestSupplier);
        this.settings = settings;
        this.documentService = configDocumentService;
    }

    /**
     * Get the base {@link DocumentStore} to use in operations.
     * 
     * @return the {@link DocumentStore} to use.
     */
    protected final DocumentStore<Document> getDocumentService() {
        return documentService;
    }

    @Override
    protected final String executor() {
        return ThreadPool.Names.MANAGEMENT;
    }

    /**
     * hitCount is the store's total match count, which can be larger than the number of documents
     * on this page, since that is capped by size.
     */
    protected abstract Response buildResponse(Request request, int hitCount, Map<String, Document> documents);

    /**
     * Called once per search, before the store is queried.
     */
    protected abstract QueryBuilder buildQuery(Request request);

    protected void searchOperation(Request request, ClusterState state, ActionListener<Response> listener)
            throws ElasticsearchException {
        // The arguments are passed in the store's order: from, size, query, sort field, order,
        // type and source context; from and size already hold their defaults when the request did
        // not set them.
        documentService.search(request.getFrom(), request.getSize(), buildQuery(request), request.getSortField(),
                request.getSortOrder(), request.getSortType(), request.fetchSource(), ActionListener.wrap(result -> {
                    // The result is treated as a SearchResult; its total is unboxed as an Integer
                    // and its documents as an id-keyed map of documents.
                    SearchResult searchResult = (SearchResult) result;
                    listener.onResponse(this.buildResponse(request, (Integer) searchResult.getTotal(),
                            (Map) searchResult.getDocuments()));
                }, listener::onFailure));
    }

    @Override
    protected void masterOperation(Request request, ClusterState state, ActionListener<Response> listener)
            throws Exception {
        // The parent calls this override, and it only forwards to searchOperation, which
        // subclasses may override instead.
        searchOperation(request, state, listener);
    }

}
