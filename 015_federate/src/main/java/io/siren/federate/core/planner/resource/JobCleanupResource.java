/*
 * Asks the cluster to clean up what it holds for one job, sending a clean-job request
 * asynchronously and logging failures without rethrowing them. Its resource id is derived from the
 * job id, so two instances for the same job are equal.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.clean.CleanJobAction;
import io.siren.federate.core.action.clean.CleanJobRequestBuilder;
import io.siren.federate.core.action.clean.CleanJobResponse;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;

public class JobCleanupResource extends Resource2 {

  private static final Logger LOGGER = LogManager.getLogger(JobCleanupResource.class);

  private final String jobId;

  public JobCleanupResource(final String jobId) {
    // For job 'abc' the id becomes 'JobResource-abc'.
    super("JobResource-" + jobId);
    this.jobId = jobId;
  }

  @Override
  public boolean equals(final Object obj) {
    return super.equals(obj) && (obj instanceof JobCleanupResource other) && (Objects.equals(this.jobId, other.jobId));
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.jobId);
  }

  public void clean(final Client client) {
    final var cleanJobRequestBuilder = new CleanJobRequestBuilder(client, CleanJobAction.INSTANCE);
    cleanJobRequestBuilder.setJobId(this.jobId);
    cleanJobRequestBuilder.execute(new ActionListener<>() {
      @Override
      public void onResponse(final CleanJobResponse response) {
        // The warn-level check comes first, so the loop over failures is skipped entirely when
        // warnings are not logged. Each failure is reported with its node id.
        if (LOGGER.isWarnEnabled() && response.hasFailures()) {
          for (final FailedNodeException e : response.failures()) {
            LOGGER.warn(String.format("Unable to fully clean job %s on node %s", JobCleanupResource.this.jobId,
                                      e.nodeId()), e);
          }
        }
      }

      @Override
      public void onFailure(final Exception e) {
        // A failure of the whole request is logged with a lazily built message.
        LOGGER.warn(() -> "Unable to fully clean job " + JobCleanupResource.this.jobId, e);
      }
    });
  }
}
