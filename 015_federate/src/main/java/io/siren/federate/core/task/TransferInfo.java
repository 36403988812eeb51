/*
 * Immutable snapshot of one transfer: the job and source it belongs to, the data it carries, and
 * the task status from which completion is read.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.io.cache.DataId;

import java.util.Objects;

public class TransferInfo {
    private final String jobId;
    private final String sourceId;
    private final DataId dataId;
    private final AbstractTask.TaskStatus status;

    public TransferInfo(String jobId, String sourceId, DataId dataId, AbstractTask.TaskStatus status) {
        // Job id, source id and data id must be non-null and fail fast with a
        // NullPointerException; status is not checked here, but isCompleted dereferences it, so
        // isCompleted needs a non-null status.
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

    public boolean isCompleted() {
        return status.isCompleted();
    }

}
