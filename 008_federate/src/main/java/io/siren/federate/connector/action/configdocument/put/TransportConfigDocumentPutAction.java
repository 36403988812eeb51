/*
 * Runs a config document put on the master node. The subclass turns the request into a document
 * with toDatasource. The document service saves it with the request's seqNo and primary term. The
 * service's DocWriteResponse is then wrapped into a ConfigDocumentPutAction for the listener, and
 * the master work runs on the management thread pool.
 */
package io.siren.federate.connector.action.configdocument.put;

import io.siren.federate.connector.configdocument.ConfigDocument;
import io.siren.federate.connector.configdocument.ConfigDocumentService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Stores the document built from the request on the master node, merged with the stored one and
 * encrypted when encryption is enabled.
 */
public abstract class TransportConfigDocumentPutAction<Document extends ConfigDocument<Document, ?>,
        Request extends ConfigDocumentPutRequest<Request>> extends TransportMasterNodeAction<Request, ConfigDocumentPutAction> {

    /**
     * Protected so subclasses can read node settings; this class itself does not use it.
     */
    protected final Settings settings;
    private final ConfigDocumentService<Document, ?> documentService;

    protected TransportConfigDocumentPutAction(Settings settings, String actionName, TransportService transportService,
                                               ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               ConfigDocumentService<Document, ?> documentService, Writeable.Reader<Request> request) {
        // ConfigDocumentPutAction::new reads the response off the wire on the node that sent the
        // request. The MANAGEMENT executor runs masterOperation.
        super(actionName, transportService, clusterService, threadPool, actionFilters, request, indexNameExpressionResolver,
                ConfigDocumentPutAction::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.documentService = documentService;
    }

    /**
     * Builds the document to store from the request; it is called once per put, on the master.
     */
    protected abstract Document toDatasource(Request request);

    @Override
    protected void masterOperation(Task task, Request request, ClusterState state, ActionListener<ConfigDocumentPutAction> listener) {
        // listener.map turns a successful DocWriteResponse into the response. A failure reported
        // by the service, or thrown while mapping, reaches the listener's onFailure.
        documentService.saveDocumentUntyped(toDatasource(request), request.getIfSeqNo(), request.getIfPrimaryTerm(),
                listener.<DocWriteResponse>map(ConfigDocumentPutAction::new));
    }
}
