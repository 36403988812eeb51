/*
 * Encrypts a stored config document on the master node, through a ConfigDocumentService and an
 * action name that subclasses supply. masterOperation reads the document and checks that it exists
 * and that encryption is enabled. It then either answers updated=false, or saves a plain copy with
 * the seqNo and primary term it read and answers updated=true. canDecrypt tests a key by
 * attempting a full decrypt. Any exception thrown inside the read callback reaches the listener's
 * onFailure through ActionListener.wrap.
 */
package io.siren.federate.connector.action.configdocument.encrypt;

import io.siren.federate.connector.configdocument.ConfigDocument;
import io.siren.federate.connector.configdocument.ConfigDocumentService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Encrypts a stored config document with the configured secret key. A document that the
 * configured key already decrypts is left as it is. A document encrypted with another key is
 * decrypted with the key given in the request first.
 */
public abstract class ConfigDocumentEncryptTransportAction<Document extends ConfigDocument<Document, ?>>
        extends TransportMasterNodeAction<ConfigDocumentEncryptRequest, ConfigDocumentEncryptResponse> {

    protected final Settings settings;
    private final ConfigDocumentService<Document, ?> documentService;

    protected ConfigDocumentEncryptTransportAction(Settings settings, String actionName, TransportService transportService,
                                                   ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                                                   IndexNameExpressionResolver indexNameExpressionResolver,
                                                   ConfigDocumentService<Document, ?> documentService) {
        super(actionName, transportService, clusterService, threadPool, actionFilters, ConfigDocumentEncryptRequest::new,
                indexNameExpressionResolver, ConfigDocumentEncryptResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.settings = settings;
        this.documentService = documentService;
    }

    @Override
    protected void masterOperation(Task task, ConfigDocumentEncryptRequest request, ClusterState state,
                                   ActionListener<ConfigDocumentEncryptResponse> listener) {
        documentService.get(request.getId(), false, ActionListener.<Document>wrap(document -> {
            // This runs before the encryption setting is checked, so a missing id reports not
            // found even when encryption is off.
            if (document == null) {
                throw new ResourceNotFoundException("The configuration document [{}] was not found.", request.getId());
            }
            if (ConnectorSettings.encryptionEnabledSetting.get(settings) == false) {
                throw new ElasticsearchParseException("Encryption not enabled.");
            }
            // Example: the configured key is K and the document is already encrypted with K, so
            // canDecrypt succeeds and nothing is written. A document encrypted with an older key J
            // fails this test and falls through.
            if (document.isEncrypted() && canDecrypt(document, ConnectorSettings.secretKeySetting.get(settings))) {
                listener.onResponse(new ConfigDocumentEncryptResponse(document.getId(), false));
                return;
            }
            Document plain = document;
            // A plain document skips this block and is saved as read. An encrypted one needs the
            // request key; with J in the request, the document is decrypted and the plain copy is
            // saved.
            if (document.isEncrypted()) {
                if (request.getSecretKey() == null || canDecrypt(document, request.getSecretKey()) == false) {
                    throw new ElasticsearchParseException("Could not decrypt the configuration document [{}] using the provided secret key.",
                            request.getId());
                }
                plain = document.decrypt(request.getSecretKey());
            }
            // The seqNo and primary term are taken from the document as read, not from the
            // decrypted copy, and are passed to saveDocument with it.
            documentService.saveDocument(plain, document.getSeqNo(), document.getPrimaryTerm(), listener.map(
                    response -> new ConfigDocumentEncryptResponse(response.getId(), true)));
        }, listener::onFailure));
    }

    /**
     * Decrypts and throws the result away. Only ElasticsearchException and
     * IllegalArgumentException count as a wrong key; any other runtime exception propagates to the
     * caller.
     */
    private static boolean canDecrypt(ConfigDocument<?, ?> document, String secretKey) {
        try {
            document.decrypt(secretKey);
            return true;
        } catch (ElasticsearchException | IllegalArgumentException e) {
            return false;
        }
    }
}
