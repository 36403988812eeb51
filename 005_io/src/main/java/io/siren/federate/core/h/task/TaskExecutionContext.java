/*
 * Immutable holder of a task's job id, source id and data id, plus the cancellation state that
 * isComplete polls. The three ids are rejected if null when the object is built. The state is
 * stored unchecked, so isComplete needs a non-null state to work.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.task2.CancellableTask2;

import java.util.Objects;

/**
 * Contains the components that will be used during the intra-node execution of a
 * Task
 *
 */
public class TaskExecutionContext {

	private final String jobId;
	private final String sourceId;

	private final DataId dataId;

	private final CancellableTask2.CancellationState status;

	public TaskExecutionContext(String jobId,
			String sourceId,
			DataId dataId,
			CancellableTask2.CancellationState status) {
		this.jobId = Objects.requireNonNull(jobId);
		this.sourceId = Objects.requireNonNull(sourceId);
		this.dataId = Objects.requireNonNull(dataId);
		this.status = status;
	}

	public String getJobId() {
		return jobId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public DataId getDataId() {
		return dataId;
	}

	public boolean isComplete() {
		return status.shouldStop();
	}
}
