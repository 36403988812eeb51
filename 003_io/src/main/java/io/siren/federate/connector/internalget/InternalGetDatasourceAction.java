/*
 * Performs the same datasource lookup as the admin get action, but it is registered under an
 * internal cluster action name and answers with DatasourceGetResponse. The generic internal-config
 * base does the lookup through the DatasourceService. This class supplies the response factories
 * and a read-block check on the datasource index, which returns null when reads are allowed.
 */
package io.siren.federate.connector.internalget;

import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.actions.internal.AbstractInternalConfigAction;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfiguration;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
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

public class InternalGetDatasourceAction extends AbstractInternalConfigAction<Datasource, DatasourceConfiguration, DatasourceGetResponse> {

    @Inject
    public InternalGetDatasourceAction(Settings settings,
                               TransportService transportService,
                               ClusterService clusterService,
                               ThreadPool threadPool,
                               ActionFilters actionFilters,
                               IndexNameExpressionResolver indexNameExpressionResolver,
                               DatasourceService datasourceService) {
        // The cluster:internal prefix keeps this name distinct from the cluster:admin get action,
        // so both actions can be registered side by side.
        super(settings, "cluster:internal/federate/connector/datasource/get",
                transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, datasourceService);
    }
    
    protected DatasourceGetResponse newInstance() {
    	// Not marked as an override; newResponse below routes to it to get an empty response.
    	return new DatasourceGetResponse();
    }

   @Override
   protected DatasourceGetResponse newRecord(final String id, final Datasource record) throws ElasticsearchException {
    	// Wraps the found record together with the id it was requested under.
    	return new DatasourceGetResponse(id, record);
   }

    protected ClusterBlockException readBlockException(final GetConfigRequest request, final ClusterState state) {
        // The index is named by the same datasource index setting the other datasource actions
        // use, read from node settings on each call.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.DATASOURCE_INDEX_SETTING.get(settings));
    }

    @Override
    protected ClusterBlockException checkBlock(final MasterNodeRequest request, final ClusterState state) {
        // Assumes every request here is a GetConfigRequest; the cast throws ClassCastException for
        // any other MasterNodeRequest.
        return readBlockException((GetConfigRequest) request, state);
    }

	@Override
	protected ActionResponse newResponse() {
		// Supplies an empty DatasourceGetResponse through newInstance, so both factories share one
		// construction path.
		return newInstance();
	}

}
