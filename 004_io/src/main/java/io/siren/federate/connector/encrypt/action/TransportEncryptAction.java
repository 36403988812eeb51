/*
 * Transport handler for encrypt requests, built on the shared datasource write action; the
 * injected DatasourceService is passed to that base class. The code here only decides cluster
 * blocks: the generic checkBlock casts the incoming master-node request to EncryptRequest and
 * delegates to checkWriteBlock. That check tests for a WRITE-level block on the index name that
 * ConfigRegistry holds under this action's NAME.
 */
package io.siren.federate.connector.encrypt.action;

import io.siren.federate.connector.action.base.write.EncryptRequest;
import io.siren.federate.connector.action.base.write.WriteDatasourceAction;
import io.siren.federate.connector.config.ConfigRegistry;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;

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

public class TransportEncryptAction extends WriteDatasourceAction<Datasource> {

  @Inject
  public TransportEncryptAction(
      Settings settings,
      TransportService transportService,
      ClusterService clusterService,
      ThreadPool threadPool,
      ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      DatasourceService datasourceService) {
    // Binds this handler to EncryptAction.NAME, the name requests for encryption are sent under.
    super(
        settings,
        EncryptAction.NAME,
        transportService,
        clusterService,
        threadPool,
        actionFilters,
        indexNameExpressionResolver,
        datasourceService);
  }

  protected ClusterBlockException checkWriteBlock(EncryptRequest request, ClusterState state) {
    // The config key is the action name itself, and only a WRITE-level block counts; a null result
    // lets the write proceed.
    return state
        .blocks()
        .indexBlockedException(ClusterBlockLevel.WRITE, (String) ConfigRegistry.configs.get(NAME));
  }

  @Override
  protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
    // Assumes every request reaching this action is an EncryptRequest; any other MasterNodeRequest
    // subtype raises ClassCastException.
    return this.checkWriteBlock((EncryptRequest) request, state);
  }
}
