/*
 * Serves lock-create requests by asking VirtualIndexService to create a point in time; the service
 * completes the given listener. The handler is registered under LockCreateAction.NAME and reads
 * incoming requests with LockCreateRequest::new. Replies are decoded with LockCreateResponse's
 * stream constructor. As with the search action, the block check looks at the connector index
 * named in settings, and handlers run on the calling thread.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.connector.fieldcaps.BaseJdbcNodesAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockCreateResponse;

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

public class TransportLockCreateAction
    extends
    BaseJdbcNodesAction<LockCreateRequest, LockCreateResponse> {

  private final VirtualIndexService virtualIndexService;

  @Inject
  public TransportLockCreateAction(
      final Settings settings,
      final TransportService transportService,
      final ClusterService clusterService,
      final ThreadPool threadPool,
      final ActionFilters actionFilters,
      final VirtualIndexService virtualIndexService) {
    super(
        settings,
        LockCreateAction.NAME,
        transportService,
        clusterService,
        actionFilters,
        LockCreateRequest::new,
        threadPool);
    this.virtualIndexService = virtualIndexService;
  }

  @Override
  protected String getExecutorName() {
    // SAME keeps the call on the thread that delivers the request.
    return ThreadPool.Names.SAME;
  }

  @Override
  protected ClusterBlockException checkBlock(
      final LockCreateRequest request,
      final ClusterState state) {
    // Ignores the request's own indices; a READ block on the index named in the settings rejects
    // every lock creation.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.indexNameSetting.get(this.settings));
  }

  @Override
  protected LockCreateResponse readResponse(final StreamInput in) throws IOException {
    return new LockCreateResponse(in);
  }

  @Override
  protected void doExecute(
      final LockCreateRequest request,
      final ActionListener<LockCreateResponse> listener) {
    // Only the task-free path is overridden here, so no task is passed on to the service.
    this.virtualIndexService.createPointInTime(request, listener);
  }
}
