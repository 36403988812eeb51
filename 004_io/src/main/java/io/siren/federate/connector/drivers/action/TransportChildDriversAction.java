/*
 * Answers a child-drivers request on the node that receives it, using that node's own
 * DriverManager contents. doExecute makes no further calls: it builds a ChildDriversResponse,
 * whose constructor does the driver enumeration, and read rebuilds the same response from a
 * stream. Cluster blocks are checked as READ blocks on the index name that ConfigRegistry holds
 * under INDEX_KEY.
 */
package io.siren.federate.connector.drivers.action;

import io.siren.federate.connector.action.AbstractVirtualIndexTransportAction;
import io.siren.federate.connector.config.ConfigRegistry;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportChildDriversAction
    extends AbstractVirtualIndexTransportAction<ChildDriversRequest, ChildDriversResponse> {

  @Inject
  public TransportChildDriversAction(
      Settings settings,
      TransportService transportService,
      ClusterService clusterService,
      ThreadPool threadPool,
      ActionFilters actionFilters) {
    super(
        settings,
        ChildDriversAction.NAME,
        transportService,
        clusterService,
        actionFilters,
        ChildDriversRequest::new,
        threadPool);
  }

  @Override
  protected ClusterBlockException checkBlock(ChildDriversRequest request, ClusterState state) {
    // A non-null exception, returned when that index has a READ-level block, stops the request;
    // null lets it go ahead.
    return state
        .blocks()
        .indexBlockedException(ClusterBlockLevel.READ, (String) ConfigRegistry.configs.get(INDEX_KEY));
  }

  @Override
  protected final String executor() {
    // The work runs on the management thread pool.
    return ThreadPool.Names.MANAGEMENT;
  }

  @Override
  protected final ChildDriversResponse read(StreamInput in) throws IOException {
    return new ChildDriversResponse(in);
  }

  @Override
  protected final void doExecute(
      ChildDriversRequest request, ActionListener<ChildDriversResponse> listener) {
    // Nothing from the request is used; the listener is completed synchronously on the calling
    // thread with a fresh snapshot of this node's drivers.
    listener.onResponse(new ChildDriversResponse());
  }
}
