/*
 * Represents the cleanup of one job as a lockable resource. Calling clean sends a single
 * CleanJobAction request for the job id, with the Federate action timeout read from the cluster
 * settings. The response is handled asynchronously and only logged, so callers get no signal of
 * success or failure.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.JobRequestBuilder;
import io.siren.federate.core.planner.lock.Resource;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;

public class JobCleanup extends Resource {

	private static final Logger logger = LogManager.getLogger(JobCleanup.class);

	private final String jobId;

	public JobCleanup(String name, String jobId) {
		super(name);
		this.jobId = jobId;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality adds only the job id to the base resource equality. Two cleanups of the same
		// job under the same name therefore collapse into one entry.
		return super.equals(obj) && obj instanceof JobCleanup && Objects.equals(jobId, ((JobCleanup) obj).jobId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), jobId);
	}

	public void clean(Client client, ClusterService clusterService) {
		final JobRequestBuilder cleanJobRequestBuilder = new JobRequestBuilder(client, CleanJobAction.INSTANCE);

		cleanJobRequestBuilder.setJobIds(jobId);
		// The timeout is read from the cluster settings on each call, so a setting change applies
		// to the next cleanup.
		cleanJobRequestBuilder.setTimeout(FederateActionSettings.getTimeout(clusterService));

		cleanJobRequestBuilder.execute(new ActionListener<CleanJobResponse>() {

			@Override
			public void onResponse(CleanJobResponse cleanJobResponse) {
				// Checking isWarnEnabled first skips the loop entirely when warnings are not
				// logged. Each failed node gets its own warning naming its node id.
				if (logger.isWarnEnabled() && cleanJobResponse.hasFailures()) {
					for (FailedNodeException failure : cleanJobResponse.failures()) {
						logger.warn(String.format("Unable to fully clean job %s on node %s", jobId, failure.nodeId()),
								failure);
					}
				}
			}

			@Override
			public void onFailure(Exception e) {
				// The Supplier lambda builds the message only if the logger actually emits it.
				logger.warn((Supplier<?>) () -> "Unable to fully clean job " + jobId, e);
			}
		});
	}

}
