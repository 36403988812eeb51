/*
 * Represents one cached data entry of a job, identified by job id and data id, and asks the
 * cluster to delete it through deleteData. The request is sent asynchronously and its outcome is
 * only logged, so callers get no signal of success or failure.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.data.DataEntryResponse;
import io.siren.federate.core.action.delete.DeleteDataAction;
import io.siren.federate.core.action.delete.DeleteDataRequest;
import io.siren.federate.core.io.cache.DataId;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;

public class DataDeleteResource extends Resource2 {

  private static final Logger LOGGER = LogManager.getLogger(DataDeleteResource.class);

  private final String jobId;
  private final DataId dataId;

  public DataDeleteResource(final String id, final String jobId, final DataId dataId) {
    super(id);
    this.jobId = jobId;
    this.dataId = dataId;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equal only when the inherited resource id matches and both the job id and the data id match
    // as well.
    return super.equals(obj) && (obj instanceof DataDeleteResource other)
           && (Objects.equals(this.jobId, other.jobId) && Objects.equals(this.dataId, other.dataId));
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.jobId, this.dataId);
  }

  public DataId getDataId() {
    return this.dataId;
  }

  public void deleteData(final Client client) {
    LOGGER.debug("[{}][{}] Sending delete data request", this.jobId, this.dataId);
    // The request is built from the data role name plus ':true', the Elasticsearch node-filter
    // form that selects nodes having that role.
    final var request = new DeleteDataRequest(DiscoveryNodeRole.DATA_ROLE.roleName() + ":true");
    request.setJobId(this.jobId).setDataId(this.dataId);
    client.execute(DeleteDataAction.INSTANCE, request, new ActionListener<>() {
      @Override
      public void onResponse(final DataEntryResponse dataResponse) {
        // Per-node failures inside an otherwise successful response are passed one by one to
        // onFailure, so each is logged with the same warning as a failed request.
        if (dataResponse.hasFailures()) {
          for (final FailedNodeException e : dataResponse.failures()) {
            this.onFailure(e);
          }
        }
      }

      @Override
      public void onFailure(final Exception e) {
        final String message = String.format("[%s][%s] Delete data entry failed", DataDeleteResource.this.jobId,
                                             DataDeleteResource.this.dataId);
        LOGGER.warn(message, e);
      }
    });
  }
}
