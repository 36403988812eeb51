/*
 * Guards the master-node action that encrypts datasource configurations. The constructor registers
 * it under a cluster admin action name with the shared datasource service, and checkBlock refuses
 * the request while the configured datasource index carries a write block. The encryption work
 * itself is inherited from the generic config-encryption base class.
 */
package io.siren.federate.connector.encrypt;

import io.siren.federate.connector.actions.encryption.AbstractConfigEncryptionAction;
import io.siren.federate.connector.actions.encryption.DatasourceEncryptRequest;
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

public class EncryptDatasourceAction extends AbstractConfigEncryptionAction<Datasource> {
   
   @Inject
   public EncryptDatasourceAction(Settings settings,
                            TransportService transportService,
                            ClusterService clusterService,
                            ThreadPool threadPool,
                            ActionFilters actionFilters,
                            IndexNameExpressionResolver indexNameExpressionResolver,
                            DatasourceService datasourceService) {
      // The transport layer routes requests by this action name string, so it must stay unique
      // among the connector's actions.
      super(settings, "cluster:admin/federate/connector/datasource/encrypt", transportService, clusterService, threadPool, actionFilters,
              indexNameExpressionResolver, datasourceService);
   }
   
   protected ClusterBlockException writeBlockException(final DatasourceEncryptRequest request, final ClusterState state) {
      // Returns null when the index has no write-level block, which lets the request proceed. The
      // index name is read from the node settings on every call.
      return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.DATASOURCE_INDEX_SETTING.get(settings));
   }
   
   @Override
   protected ClusterBlockException checkBlock(final MasterNodeRequest request, final ClusterState state) {
      // The cast assumes only DatasourceEncryptRequest instances reach this action; any other
      // MasterNodeRequest type would throw ClassCastException here.
      return writeBlockException((DatasourceEncryptRequest)request, state);
   }
}
