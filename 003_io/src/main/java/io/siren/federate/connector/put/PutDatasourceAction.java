/*
 * Stores a datasource described by a PutDatasourceRequest on the master node. The document-create
 * base drives the write through the DatasourceService. This class converts the request into a
 * Datasource and refuses the request while the datasource index has a write block.
 */
package io.siren.federate.connector.put;

import io.siren.federate.connector.document.create.DocumentCreateAction;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.settings.ConnectorSettings;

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

public class PutDatasourceAction extends DocumentCreateAction<Datasource, PutDatasourceRequest> {
   
   @Inject
   public PutDatasourceAction(Settings settings,
                            TransportService transportService,
                            ClusterService clusterService,
                            ThreadPool threadPool,
                            ActionFilters actionFilters,
                            IndexNameExpressionResolver indexNameExpressionResolver,
                            DatasourceService datasourceService) {
      // The constructor reference gives the base class its way to make new PutDatasourceRequest
      // instances.
      super(settings, "cluster:admin/federate/connector/datasource/put", transportService, clusterService, threadPool, actionFilters,
              indexNameExpressionResolver, datasourceService, PutDatasourceRequest::new);
   }
   
   @Override
   protected Datasource toDatasource(final PutDatasourceRequest request) {
   	// Copies the id, the parsed configuration and the version as they stand; the version can be
   	// null, as the request constructor allows.
   	return new Datasource(request.getId(), request.getConfiguration(), request.getVersion());
   }

   protected ClusterBlockException writeBlockException(final PutDatasourceRequest request, final ClusterState state) {
      // Null means writes are allowed. A write-level block on the index named by the datasource
      // index setting comes back as the exception instead.
      return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.DATASOURCE_INDEX_SETTING.get(settings));
   }
   
   @Override
   protected ClusterBlockException checkBlock(final MasterNodeRequest request, final ClusterState state) {
      // The cast assumes only PutDatasourceRequest instances reach this action.
      return writeBlockException((PutDatasourceRequest)request, state);
   }
   
}
