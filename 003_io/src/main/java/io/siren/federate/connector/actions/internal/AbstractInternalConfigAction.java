/*
 * Master-node lookup of a configuration document by id and optional version, run on its own thread
 * pool rather than the management pool. masterOperation casts the request to GetConfigRequest and
 * calls getConfig, which loads the document asynchronously through the DocumentStore and hands the
 * requested id and the result, which may be null, to the subclass's createResponse. getConfig and
 * executor are final, so subclasses change only how the response is built.
 */
package io.siren.federate.connector.actions.internal;

import io.siren.federate.connector.actions.get.AbstractGetConfigResponse;
import io.siren.federate.connector.actions.get.GetConfigRequest;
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
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractInternalConfigAction<Document extends Encryptable<Document, Properties>,
                                                    Properties extends DocumentProperties<Properties>,
                                                    Response extends AbstractGetConfigResponse<Document, Properties>>
                                                        extends TransportMasterNodeAction<GetConfigRequest, Response> {

    /**
     * Store queried once per request.
     */
    private final DocumentStore<Document> configDocumentService;

    protected final Settings settings;

    /**
     * Thread pool on which the action runs
     **/
    protected static final String CLUSTER_THREAD_POOL_NAME = "federate.connector.internal";

    /**
     * Registers GetConfigRequest::new as the reader for incoming requests, which makes the cast in
     * masterOperation hold.
     */
    protected AbstractInternalConfigAction(Settings settings, String actionName,
                                    TransportService transportService, ClusterService clusterService,
                                    ThreadPool threadPool, ActionFilters actionFilters,
                                    IndexNameExpressionResolver indexNameExpressionResolver,
                                    DocumentStore<Document> configDocumentService) {
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
            indexNameExpressionResolver, GetConfigRequest::new);
        this.settings = settings;
        this.configDocumentService = configDocumentService;    
    }

    @Override
    protected final String executor() {
        // Work is dispatched to the pool registered under this name, not to the management pool
        // used by the other configuration actions.
        return CLUSTER_THREAD_POOL_NAME;
    }

    protected final void getConfig(GetConfigRequest request, ClusterState state, ActionListener<Response> listener) throws ElasticsearchException {
        // A null version from the request is passed to the store unchanged.
        configDocumentService.getDocument(request.getId(), request.getVersion(), false,
                ActionListener.wrap((result) -> {
                    Document configDocument = result;
                    // The response id is the requested id, and a missing document arrives here as
                    // null.
                    listener.onResponse(createResponse(request.getId(), configDocument));
                }, listener::onFailure));
    }

    /**
     * Must accept a null source, since getConfig passes through whatever the store returns.
     */
    protected abstract Response createResponse(String id, Document source);

    @Override
    protected void masterOperation(MasterNodeRequest request,
                                            ClusterState state, ActionListener listener)
                                            throws Exception {
        // Raw listener from the base signature; it receives the typed Response built by
        // createResponse.
        getConfig((GetConfigRequest) request, state, listener);
    }
}
