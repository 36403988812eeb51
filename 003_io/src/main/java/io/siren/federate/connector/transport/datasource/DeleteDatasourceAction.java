/*
 * Deletes a Datasource configuration document on the master node. It names the delete action and
 * hands DatasourceService to the base class as the document store. The base class handles routing
 * to the master and the deletion itself, while this class adds only the write-block check on the
 * datasource index.
 */
package io.siren.federate.connector.transport.datasource;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Fixes the stored document type to Datasource; every other behaviour is inherited and final.
 */
public class DeleteDatasourceAction extends ConfigDocumentTransportAction<Datasource> {

	/**
	 * Built by dependency injection; DatasourceService is passed in as the DocumentStore that
	 * performs the delete.
	 */
	@Inject
	public DeleteDatasourceAction(final Settings settings, final TransportService transportService,
			final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
			final IndexNameExpressionResolver indexNameExpressionResolver,
			final DatasourceService datasourceService) {
		// This string is the transport action name under which requests to this action are sent
		// and handled.
		super(settings, "cluster:admin/federate/connector/datasource/delete", transportService, clusterService,
				threadPool, actionFilters, indexNameExpressionResolver, datasourceService);
	}

	@Override
	protected ClusterBlockException checkBlock(final DatasourceRequest request, final ClusterState state) {
		// Rejects the request when the datasource index carries a WRITE-level block. The index name
		// comes from the node settings given at construction.
		return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE,
				(String) ConnectorSettings.DATASOURCE_INDEX.get(settings));
	}

}
