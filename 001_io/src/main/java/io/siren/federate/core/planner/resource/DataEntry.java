/*
 * Represents one piece of stored job data, identified by a job id and a data id, as a lockable
 * resource. It can optionally be tied to the task node that produced it. deleteData asks the data
 * nodes to drop that data. The call returns without waiting, and the outcome is only logged.
 * Equality and hashing cover the base resource together with all three fields.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.lock.Resource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;

public class DataEntry extends Resource {

	private static final Logger logger = LogManager.getLogger(DataEntry.class);

	private final String jobId;

	private final DataId dataId;

	/**
	 * Empty when the three-argument constructor is used. In that case getTaskNode throws instead
	 * of returning.
	 */
	private final Optional<TaskNode> taskNode;

	public DataEntry(String name, String jobId, DataId dataId) {
		this(name, jobId, dataId, Optional.empty());
	}

	public DataEntry(String name, String jobId, DataId dataId, TaskNode taskNode) {
		this(name, jobId, dataId, Optional.of(taskNode));
	}

	private DataEntry(String name, String jobId, DataId dataId, Optional<TaskNode> taskNode) {
		super(name);
		this.jobId = jobId;
		this.dataId = dataId;
		this.taskNode = taskNode;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entries with the same resource name but a different data id or task node are
		// distinct. hashCode hashes the same fields, so the two stay consistent for use in sets
		// and maps.
		return super.equals(obj) && obj instanceof DataEntry && (Objects.equals(this.jobId, ((DataEntry) obj).jobId)
				&& Objects.equals(this.dataId, ((DataEntry) obj).dataId)
				&& Objects.equals(this.taskNode, ((DataEntry) obj).taskNode));
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), jobId, dataId, taskNode);
	}

	public DataId getDataId() {
		return dataId;
	}

	/**
	 * Asynchronous: sends one delete request addressed to the data nodes and returns at once. Neither
	 * per-node failures nor a failed request are thrown, only logged.
	 */
	public void deleteData(Client client, TimeValue timeout) {

		logger.debug("[{}][{}] Sending delete data request", jobId, dataId);
		// The request is aimed at the nodes identified by the attribute held in
		// FederateNodes.dataNodeAttribute, not at every node in the cluster.
		DeleteDataRequest request = new DeleteDataRequest(FederateNodes.dataNodeAttribute);
		// The timeout bounds how long the nodes may take to respond. The caller never waits for
		// it.
		request.timeout(timeout);
		request.setJobId(jobId).setDataId(this.dataId);
		client.execute(DeleteDataAction.INSTANCE, request, new ActionListener<DataNodesResponse>() {
			@Override
			public void onResponse(DataNodesResponse dataResponse) {
				if (dataResponse.hasFailures()) {
					// Each per-node failure is passed to onFailure, so it gets the same warning
					// log as a failed request. The cast through the raw List type only changes the
					// static element type.
					for (FailedNodeException failure : (List<FailedNodeException>) (List) dataResponse.failures()) {
						onFailure(failure);
					}
				}
			}

			@Override
			public void onFailure(Exception e) {
				String message = String.format("[%s][%s] Delete data entry failed", jobId, dataId);
				logger.warn(message, e);
			}
		});
	}

	public TaskNode getTaskNode() {
		// Only entries built with the four-argument constructor carry a task node. For any other
		// entry this throws IllegalStateException.
		return this.taskNode.orElseThrow(() -> new IllegalStateException("TaskNode should be available for AQP calls"));
	}

}
