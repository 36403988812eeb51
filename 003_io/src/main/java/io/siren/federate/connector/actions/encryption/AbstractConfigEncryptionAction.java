/*
 * Re-saves a stored configuration document so that it can be read with the key configured on this
 * node, running as a master-node action on the management thread pool. masterOperation hands the
 * cast request to getConfig, which loads the document by id through the DocumentStore and finishes
 * in the load callback. A missing document or disabled encryption fails the listener. A document
 * that the configured key already decrypts is answered with updated=false and is not written.
 * Otherwise the document is decrypted with the key from the request, if one is given, then saved,
 * and the answer carries the saved id with updated=true.
 */
package io.siren.federate.connector.actions.encryption;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.store.ConfigDocument;
import io.siren.federate.connector.store.DocumentStore;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Abstract class for record encryption actions.
 *
 * @param <Document> the type of the configuration document
 */
public abstract class AbstractConfigEncryptionAction<Document extends ConfigDocument<Document, ?>>
		extends TransportMasterNodeAction<DatasourceEncryptRequest, ConfigUpdateResponse> {

	/**
	 * Store used both to load the document and to save it again.
	 */
	private final DocumentStore<Document> configDocumentService;

	/**
	 * Node settings, read on every request for the encryption flag and the configured secret key.
	 */
	protected final Settings settings;

	protected AbstractConfigEncryptionAction(Settings settings, String actionName, TransportService transportService,
			ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
			IndexNameExpressionResolver indexNameExpressionResolver, DocumentStore<Document> configDocumentService) {
		super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, DatasourceEncryptRequest::new);
		this.settings = settings;
		this.configDocumentService = configDocumentService;
	}

	@Override
	protected final String executor() {
		return ThreadPool.Names.MANAGEMENT;
	}

	/**
	 * Blank response whose id and updated flag are both null.
	 */
	@Override
	protected ConfigUpdateResponse newResponse() {
		return emptyResponse();
	}

	protected final ConfigUpdateResponse emptyResponse() {
		return new ConfigUpdateResponse();
	}

	protected final void getConfig(DatasourceEncryptRequest request, ClusterState state,
			ActionListener<ConfigUpdateResponse> listener) throws ElasticsearchException {
		// Passes a null version, unlike the get actions, which pass the version from the request.
		configDocumentService.getDocument(request.getId(), null, false,
				ActionListener.wrap((result) -> {
					Document configDocument = result;
					// A null result means no document has this id, so the listener gets a
					// NOT_FOUND status exception naming the requested id.
					if (configDocument == null) {
						listener.onFailure(new ElasticsearchStatusException("The configuration document [{}] was not found.",
								RestStatus.NOT_FOUND, request.getId()));
						return;
					}

					// Read per request from the settings given to the constructor, not cached.
					Boolean encryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED.get(settings);
					if (encryptionEnabled == true) {
						String secretKey = ConnectorSettings.ENCRYPTION_SECRET_KEY.get(settings);
						// Already readable with the configured key: nothing to update
						if (configDocument.canDecrypt(secretKey)) {
							// The id comes from the loaded document and updated is false because
							// nothing is written.
							listener.onResponse(new ConfigUpdateResponse(configDocument.getDocumentId(), false));
							return;
						}
						// Without a key in the request, the document is saved exactly as it was
						// loaded.
						if (request.getSecretKey() != null) {
							if (configDocument.canDecrypt(request.getSecretKey())) {
								configDocument = configDocument.decrypt(request.getSecretKey());
							} else {
								// A supplied key that cannot decrypt the document ends the request
								// here, before any save.
								listener.onFailure(new ElasticsearchParseException(
										"Could not decrypt datasource [{}] using the provided secret key.", request.getId()));
								return;	
							}
						}
						// Save is asynchronous, and its failure goes straight to the caller's
						// listener.
						configDocumentService.save(configDocument, ActionListener.wrap(
								(saved) -> {
									IndexResponse indexResponse = saved;
									// The reported id is the one the index operation returns, not
									// the id from the request.
									listener.onResponse(new ConfigUpdateResponse(indexResponse.getId(), true));
								}, listener::onFailure));
					} else {
						// Checked only after the document is loaded, so with encryption off a
						// missing id still gives NOT_FOUND rather than this error.
						listener.onFailure(new ElasticsearchParseException("Encryption not enabled."));
						return;
					}
				}, listener::onFailure));
	}

    @Override
    protected void masterOperation(MasterNodeRequest request, ClusterState state,
                                          ActionListener listener) throws Exception {

        // Raw types from the base signature; the cast holds because the constructor registers
        // DatasourceEncryptRequest::new as the request reader.
        getConfig((DatasourceEncryptRequest) request, state, listener);
    }
}
