/*
 * Serves virtual index searches on a node by passing each request and its listener to a
 * VirtualIndexService, which completes the listener. The constructor registers the handler under
 * VirtualIndexSearchAction.NAME and uses VirtualIndexSearchRequest::new to read incoming requests.
 * readResponse decodes replies through VirtualIndexSearchResponse's stream constructor. The block
 * check looks at the connector index named in node settings, not at the indices in the request.
 * Two entry points reach the service: one with a task and one without.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.fieldcaps.BaseJdbcNodesAction;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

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
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportSearchAction
    extends
    BaseJdbcNodesAction<VirtualIndexSearchRequest, VirtualIndexSearchResponse> {

  /**
   * Does the search work for both entry points and owns delivery of the result or failure to the
   * listener.
   */
  private final VirtualIndexService virtualIndexService;

  @Inject
  public TransportSearchAction(
      final Settings settings,
      final TransportService transportService,
      final ClusterService clusterService,
      final ThreadPool threadPool,
      final ActionFilters actionFilters,
      final VirtualIndexService virtualIndexService) {
    super(
        settings,
        VirtualIndexSearchAction.NAME,
        transportService,
        clusterService,
        actionFilters,
        VirtualIndexSearchRequest::new,
        threadPool);
    this.virtualIndexService = virtualIndexService;
  }

  @Override
  protected String getExecutorName() {
    // SAME runs the handler on the thread that delivers the request, with no fork to another pool.
    return ThreadPool.Names.SAME;
  }

  @Override
  protected ClusterBlockException checkBlock(final VirtualIndexSearchRequest request, final ClusterState state) {
    // Reads the index name from the settings on every call and ignores request.indices(), so a
    // READ block on that one index rejects every search.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.indexNameSetting.get(this.settings));
  }

  @Override
  protected VirtualIndexSearchResponse readResponse(final StreamInput in) throws IOException {
    return new VirtualIndexSearchResponse(in);
  }

  @Override
  protected void doExecute(final VirtualIndexSearchRequest request, final ActionListener<VirtualIndexSearchResponse> listener) {
    this.virtualIndexService.search(request, listener);
  }

  @Override
  protected void doExecuteWithTask(
      final VirtualIndexSearchRequest request,
      final ActionListener<VirtualIndexSearchResponse> listener,
      final Task esTask) {
    // The cast throws ClassCastException unless the task is a CancellableTask;
    // VirtualIndexSearchRequest.createTask builds a CancellableShardTask for these requests.
    this.virtualIndexService.searchWithTask(request, listener, (CancellableTask) esTask);
  }
}
