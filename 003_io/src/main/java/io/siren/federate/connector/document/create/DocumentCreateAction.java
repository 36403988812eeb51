/*
 * Runs a document-create request on the master node. A subclass turns the request into a document,
 * the store saves it, and the store's index response becomes a DocumentCreateResponse holding the
 * id, the version and whether a new document was written. The work runs on the management thread
 * pool, and any store failure goes unchanged to the caller's listener.
 */
package io.siren.federate.connector.document.create;

import io.siren.federate.connector.store.DocumentStore;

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

public abstract class DocumentCreateAction<Document, Request extends MasterNodeRequest<Request>> extends TransportMasterNodeAction<Request,DocumentCreateResponse> {
    /**
     * Store that persists the built documents; it is given once at construction and used only in
     * masterOperation.
     */
    private final DocumentStore<Document> documentService;

    protected final Settings settings;

   
    @Inject
    public DocumentCreateAction(Settings settings, String actionName, TransportService transportService,
                                ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                                IndexNameExpressionResolver indexNameExpressionResolver, DocumentStore<Document> configDocumentService, Supplier<Request> request) {
        super(settings,actionName, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, request);
        this.settings = settings;
        this.documentService = configDocumentService;
    }

    @Override
    protected final String executor() {
        // Document writes run on the management pool rather than on the transport thread that
        // received the request.
        return ThreadPool.Names.MANAGEMENT;
    }

    
    protected final DocumentCreateResponse createResponse() {
        return new DocumentCreateResponse();
    }

    /**
     * Maps the incoming request to the document the store will save; it is called once per
     * request, on the master.
     */
    protected abstract Document buildDocument(Request request);


    @Override
    protected final void masterOperation(Request request, ClusterState state, ActionListener<DocumentCreateResponse> listener) throws ElasticsearchException {
        documentService.save(buildDocument(request),ActionListener.wrap(response -> {
            // The store's success value is treated as an IndexResponse, because its id, version
            // and result are read from it.
            IndexResponse indexResponse = ((IndexResponse) response);
            // created is true only for the CREATED result, so a save that overwrites an existing
            // id (UPDATED) reports false.
            listener.onResponse(new DocumentCreateResponse(indexResponse.getId(),indexResponse.getVersion(),indexResponse.getResult() == DocWriteResponse.Result.CREATED));
        },listener::onFailure));
        
    }

    @Override
    protected DocumentCreateResponse newResponse() {
        // Hands back a new response from the no-argument constructor, with nothing read from the
        // store.
        return this.createResponse();
    }

    
}
