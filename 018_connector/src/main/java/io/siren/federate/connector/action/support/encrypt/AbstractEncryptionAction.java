/*
 * Runs on the master node on the management thread pool and re-indexes one configuration document
 * when it cannot be decrypted with the node's configured secret key. The document is looked up by
 * id through the injected service. If the request carries a key, that key must decrypt the
 * document, and the document is re-encrypted with it before indexing. The response reports the
 * document id and whether an index write happened.
 */
package io.siren.federate.connector.action.support.encrypt;

import io.siren.federate.connector.document.ConfigDocument;
import io.siren.federate.connector.document.ConfigDocumentService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.connector.settings.ConnectorSettings;

/**
 * Master node action that re-indexes a configuration document so that it is encrypted
 * with the configured secret key.
 */
public abstract class AbstractEncryptionAction<Document extends ConfigDocument<Document, ?>> extends TransportMasterNodeAction<EncryptRequest, DatasourceResponse> {

    /**
     * The single source for loading and indexing documents; subclasses choose the document type
     * through the service they pass in.
     */
    private final ConfigDocumentService<Document> configDocumentService;

    protected AbstractEncryptionAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, ConfigDocumentService<Document> configDocumentService) {
        super(settings, actionName, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, EncryptRequest::new);
        this.configDocumentService = configDocumentService;
    }

    @Override
    protected final String executor() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final DatasourceResponse newResponse() {
        return new DatasourceResponse();
    }

    @Override
    protected final void masterOperation(EncryptRequest request, ClusterState state, ActionListener<DatasourceResponse> actionListener) throws ElasticsearchException {
        try {
            // If the lookup returns null, the request fails with a not found status naming the
            // requested id.
            Document document = this.configDocumentService.getDocument(request.getDatasourceId(), (String)null, false);
            if(document == null) {
                throw new ElasticsearchStatusException("The configuration document [{}] was not found.", RestStatus.NOT_FOUND, new Object[]{request.getDatasourceId()});
            }
            else {
                // Checked only after the document exists, so a missing document is reported as not
                // found even when encryption is off.
                Boolean datasourceEncryptionEnabled = (Boolean) ConnectorSettings.ENCRYPTION_ENABLED.get(this.settings);
                if (!datasourceEncryptionEnabled.booleanValue()) {
                    throw new ElasticsearchParseException("Encryption not enabled.", new Object[0]);
                }

                String secretKey = (String)ConnectorSettings.SECRET_KEY.get(this.settings);
                // Already readable with the configured key: nothing to re-index
                if(document.canDecrypt(secretKey)) {
                    // No write happens here; the false flag tells the caller the document was
                    // already readable with the configured key.
                    actionListener.onResponse(new DatasourceResponse(document.getId(), Boolean.valueOf(false)));
                    return;
                }

                // Without a request key, the loaded document is indexed again unchanged.
                if(request.getSecretKey() != null) {
                    // A key that cannot decrypt the stored document fails the request before
                    // anything is written.
                    if(!document.canDecrypt(request.getSecretKey())) {
                        throw new ElasticsearchParseException("Could not decrypt datasource [{}] using the provided secret key.", new Object[]{request.getDatasourceId()});
                    }

                    // encrypt returns the document that is indexed below; the reference is
                    // replaced with it.
                    document = document.encrypt(request.getSecretKey());
                }

                IndexResponse indexResponse = this.configDocumentService.index(document);
                // The id comes from the index response, not from the request, and the true flag
                // marks that a write took place.
                actionListener.onResponse(new DatasourceResponse(indexResponse.getId(), Boolean.valueOf(true)));
            }
        } catch (Exception e) {
            // Every failure above, including the not found and parse exceptions thrown on purpose,
            // reaches the listener here instead of propagating.
            actionListener.onFailure(e);
        }

    }
}
