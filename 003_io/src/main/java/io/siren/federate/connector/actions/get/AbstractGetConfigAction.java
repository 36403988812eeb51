/*
 * Master-node action that loads a configuration document by id and optional version and wraps it
 * in a subclass-built response. masterOperation casts the request and calls getConfig, which asks
 * the DocumentStore for the document asynchronously and passes the result, null included, to
 * createResponse. The id in the response is the requested id, not one read from the document.
 * Subclasses supply createResponse and emptyResponse, and the work runs on the management thread
 * pool.
 */
package io.siren.federate.connector.actions.get;

import io.siren.federate.connector.store.DocumentProperties;
import io.siren.federate.connector.store.DocumentStore;
import io.siren.federate.connector.store.Encryptable;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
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
 * Get a configuration store document.
 *
 * @param <Document> the type of the configuration document
 * @param <Properties> the properties type of the configuration document
 */
public abstract class AbstractGetConfigAction<
        Document extends Encryptable<Document, Properties>,
        Properties extends DocumentProperties<Properties>,
        Response extends AbstractGetConfigResponse<Document, Properties>>
        extends TransportMasterNodeAction<GetConfigRequest, Response> {

    /**
     * Store queried on every request; nothing is cached in this action.
     */
    private final DocumentStore<Document> configDocumentService;

    protected final Settings settings;

    @Inject
    public AbstractGetConfigAction(Settings settings, String actionName, TransportService transportService,
            ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            DocumentStore<Document> configDocumentService) {
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, GetConfigRequest::new);
        this.settings = settings;
        this.configDocumentService = configDocumentService;
    }

    /**
     * Receives a null document when the store finds nothing for the id and version.
     */
    protected abstract Response createResponse(String id, Document source);

    /**
     * Blank response returned by newResponse.
     */
    protected abstract Response emptyResponse();

    protected void getConfig(GetConfigRequest request, ClusterState state,
            ActionListener<Response> listener) throws ElasticsearchException {
        // The request's version is passed through to the store, so a lookup can target one version
        // of the document.
        configDocumentService.getDocument(request.getId(), request.getVersion(), false,
            ActionListener.wrap(
                (result) -> {
                    Document configDocument = result;
                    // Any exception thrown while building the response is caught by
                    // ActionListener.wrap and reported through onFailure.
                    listener.onResponse(createResponse(request.getId(), configDocument));
                },
                listener::onFailure));
    }

    @Override
    protected void masterOperation(MasterNodeRequest request, ClusterState state,
            ActionListener listener) throws Exception {
        // Cast holds because GetConfigRequest::new is the request reader registered in the
        // constructor.
        getConfig((GetConfigRequest) request, state, listener);
    }

    @Override
    protected final String executor() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected Response newResponse() {
        return emptyResponse();
    }
}
