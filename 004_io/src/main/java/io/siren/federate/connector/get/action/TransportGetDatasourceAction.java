/*
 * Transport handler that fetches one datasource through the shared read action base, which
 * receives DatasourceService. newRecord wraps an id and Datasource in a GetDatasourceResponse, and
 * read and readResponse rebuild that response from a stream. Block checking casts the generic
 * request to GetDatasourceRequest and tests for a READ-level block on the index name that
 * ConfigRegistry holds under NAME.
 */
package io.siren.federate.connector.get.action;

import io.siren.federate.connector.action.base.read.GetDatasourceRequest;
import io.siren.federate.connector.action.base.read.ReadDatasourceAction;
import io.siren.federate.connector.config.ConfigRegistry;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfig;
import io.siren.federate.connector.datasource.DatasourceService;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportGetDatasourceAction
    extends ReadDatasourceAction<Datasource, DatasourceConfig, GetDatasourceResponse> {

  @Inject
  public TransportGetDatasourceAction(
      Settings settings,
      TransportService transportService,
      ClusterService clusterService,
      ThreadPool threadPool,
      ActionFilters actionFilters,
      IndexNameExpressionResolver indexNameExpressionResolver,
      DatasourceService datasourceService) {
    super(
        settings,
        GetDatasourceAction.NAME,
        transportService,
        clusterService,
        threadPool,
        actionFilters,
        indexNameExpressionResolver,
        datasourceService);
  }

  /**
   * Uses the public stream constructor, so decoding always assumes the password flag is false.
   */
  protected GetDatasourceResponse readResponse(StreamInput in) throws IOException {
    return new GetDatasourceResponse(in);
  }

  @Override
  protected GetDatasourceResponse newRecord(String id, Datasource record) {
    // Builds the response with the public constructor, so the password-inclusion flag is false.
    return new GetDatasourceResponse(id, record);
  }

  protected ClusterBlockException checkReadBlock(
      GetDatasourceRequest request, ClusterState state) {
    // Returns an exception when the index name keyed by this action's NAME has a READ-level block,
    // and null otherwise.
    return state
        .blocks()
        .indexBlockedException(ClusterBlockLevel.READ, (String) ConfigRegistry.configs.get(NAME));
  }

  @Override
  protected ClusterBlockException checkBlock(MasterNodeRequest request, ClusterState state) {
    // The cast assumes only GetDatasourceRequest instances arrive; any other request type fails
    // with ClassCastException.
    return this.checkReadBlock((GetDatasourceRequest) request, state);
  }

  @Override
  protected ActionResponse read(StreamInput input) throws IOException {
    // Delegates to readResponse so both stream entry points decode the same GetDatasourceResponse
    // form.
    return readResponse(input);
  }
}
