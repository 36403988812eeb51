/*
 * Base for master-node actions that delete a stored configuration document through a
 * DocumentStore. The request carries the document id and version, and masterOperation passes both,
 * with the listener, straight to the store's deleteDocument on the MANAGEMENT pool. Subclasses fix
 * the document type, the action name and the block check.
 */
package io.siren.federate.connector.transport.datasource;

import io.siren.federate.connector.store.DocumentStore;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class ConfigDocumentTransportAction<Document> extends TransportMasterNodeAction<DatasourceRequest, DatasourceResponse> {

	private final DocumentStore<Document> configDocumentService;
	protected final Settings settings;
	
	protected ConfigDocumentTransportAction(final Settings settings, final String actionName, final TransportService transportService,
			final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
			final IndexNameExpressionResolver indexNameExpressionResolver,
			final DocumentStore<Document> configDocumentService) {
		// DatasourceRequest::new is the reader used to deserialize incoming requests.
		super(settings, actionName, transportService, clusterService, threadPool, actionFilters,
				indexNameExpressionResolver, DatasourceRequest::new);
		this.settings = settings;
		this.configDocumentService = configDocumentService;
	}

	@Override
	protected final void masterOperation(final DatasourceRequest request, final ClusterState state,
			final ActionListener<DatasourceResponse> listener) throws ElasticsearchException {
		// The store is responsible for completing the listener; this method adds no response
		// handling of its own.
		configDocumentService.deleteDocument(request.getId(), request.getVersion(), listener);
	}

	@Override
	protected final String executor() {
		// The MANAGEMENT thread pool is where masterOperation runs.
		return ThreadPool.Names.MANAGEMENT;
	}

	@Override
	protected final DatasourceResponse newResponse() {
		// Provides the empty response instance that the master-node machinery expects.
		return new DatasourceResponse();
	}

}
