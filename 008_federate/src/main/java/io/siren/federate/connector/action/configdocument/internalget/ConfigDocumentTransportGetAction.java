/*
 * Internal master-node read of one config document, whose response type is any ActionResponse the
 * subclass chooses. masterOperation fetches the document by id from the ConfigDocumentService and
 * hands it, or null when absent, to createResponse, whose result completes the listener. It takes
 * the same ConfigDocumentGetRequest as the public get action, so the same id validation applies,
 * and the work runs on the management thread pool.
 */
package io.siren.federate.connector.action.configdocument.internalget;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.configdocument.ConfigDocument;
import io.siren.federate.connector.configdocument.ConfigDocumentService;
import io.siren.federate.connector.configdocument.ConfigProperties;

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
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Internal read of one config document, for the connector services, which decrypt it
 * themselves. A missing document gives a response that is not found.
 */
public abstract class ConfigDocumentTransportGetAction<Document extends ConfigDocument<Document, Properties>,
        Properties extends ConfigProperties<Properties>, Response extends ActionResponse>
        extends TransportMasterNodeAction<ConfigDocumentGetRequest, Response> {

    /**
     * Not read in this class; it is protected so that subclasses can use it.
     */
    protected final Settings settings;
    private final ConfigDocumentService<Document, Properties> documentService;

    protected ConfigDocumentTransportGetAction(Settings settings, String actionName, TransportService transportService,
                                               ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               ConfigDocumentService<Document, Properties> documentService,
                                               Writeable.Reader<Response> response) {
        // The reader passed here decodes the subclass response when the request is forwarded to
        // the master and the reply comes back over the transport.
        super(actionName, transportService, clusterService, threadPool, actionFilters, ConfigDocumentGetRequest::new,
                indexNameExpressionResolver, response, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.documentService = documentService;
    }

    /**
     * @param document null when no document has the id
     */
    protected abstract Response createResponse(String id, Document document) throws ElasticsearchException;

    @Override
    protected void masterOperation(Task task, ConfigDocumentGetRequest request, ClusterState state,
                                   ActionListener<Response> listener) {
        // listener.map routes an ElasticsearchException thrown by createResponse to onFailure, so
        // the caller sees a failed request rather than an escaped exception.
        documentService.get(request.getId(), false,
                listener.<Document>map(document -> createResponse(request.getId(), document)));
    }
}
