/*
 * Serves lock-release requests by handing them to VirtualIndexService.getPointInTimeInfo, which
 * completes the given listener with a LockReleaseResponse. The handler is registered under
 * LockReleaseAction.NAME and reads incoming requests with LockReleaseRequest::new. Replies are
 * decoded with LockReleaseResponse's stream constructor. The block check and the executor choice
 * are the same as for lock creation.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.connector.fieldcaps.BaseJdbcNodesAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.LockReleaseResponse;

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

public class TransportLockReleaseAction
    extends
    BaseJdbcNodesAction<LockReleaseRequest, LockReleaseResponse> {

  private final VirtualIndexService virtualIndexService;

  @Inject
  public TransportLockReleaseAction(
      final Settings settings,
      final TransportService transportService,
      final ClusterService clusterService,
      final ThreadPool threadPool,
      final ActionFilters actionFilters,
      final VirtualIndexService virtualIndexService) {
    super(
        settings,
        LockReleaseAction.NAME,
        transportService,
        clusterService,
        actionFilters,
        LockReleaseRequest::new,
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
      final LockReleaseRequest request,
      final ClusterState state) {
    // Only the settings-named index is checked; a READ block on it rejects releases even when the
    // lock was created earlier.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.indexNameSetting.get(this.settings));
  }

  @Override
  protected LockReleaseResponse readResponse(final StreamInput in) throws IOException {
    return new LockReleaseResponse(in);
  }

  @Override
  protected void doExecute(
      final LockReleaseRequest request,
      final ActionListener<LockReleaseResponse> listener) {
    // Release goes through getPointInTimeInfo, and as on the create side no task is passed to the
    // service.
    this.virtualIndexService.getPointInTimeInfo(request, listener);
  }
}
