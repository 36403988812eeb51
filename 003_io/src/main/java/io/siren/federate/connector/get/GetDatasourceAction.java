/*
 * Serves reads of a datasource configuration on the master node by plugging datasource-specific
 * pieces into the generic get-config base. Its two factories build GetDatasourceResponse objects,
 * one empty and one wrapping an id with its record. checkBlock refuses the read while the
 * datasource index has a read block. Finding the record is left to the base class and the
 * DatasourceService handed to the constructor.
 */
package io.siren.federate.connector.get;

import io.siren.federate.connector.actions.get.AbstractGetConfigAction;
import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfiguration;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class GetDatasourceAction extends AbstractGetConfigAction<Datasource, DatasourceConfiguration, GetDatasourceResponse> {
   
   @Inject
   public GetDatasourceAction(Settings settings,
                            TransportService transportService,
                            ClusterService clusterService,
                            ThreadPool threadPool,
                            ActionFilters actionFilters,
                            IndexNameExpressionResolver indexNameExpressionResolver,
                            DatasourceService documentService) {
      super(settings, "cluster:admin/federate/connector/datasource/get", transportService, clusterService, threadPool, actionFilters,
              indexNameExpressionResolver, documentService);
   }
   
   @Override
   protected GetDatasourceResponse emptyResponse() {
   	// Built with the password flag off, as every public GetDatasourceResponse constructor does.
   	return new GetDatasourceResponse();
   }

   @Override
   protected GetDatasourceResponse newRecord(final String id, final Datasource record) {
   	// Pairs the requested id with the loaded record; the record may be null, since the response
   	// constructor accepts that.
   	return new GetDatasourceResponse(id, record);
   }
   
   protected ClusterBlockException readBlockException(final GetConfigRequest request, final ClusterState state) {
      // Null means the datasource index has no read block, so the get goes ahead; otherwise the
      // block is returned as the exception.
      return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.DATASOURCE_INDEX_SETTING.get(settings));
   }
   
   @Override
   protected ClusterBlockException checkBlock(final MasterNodeRequest request, final ClusterState state) {
      return readBlockException((GetConfigRequest)request, state);
   }

	@Override
	protected ActionResponse newResponse() {
		// Delegates to emptyResponse, so both paths produce the same kind of response with the
		// password flag off.
		return emptyResponse();
	}
   
}
