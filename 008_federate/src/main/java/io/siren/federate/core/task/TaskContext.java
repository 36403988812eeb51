/*
 * Identifies one unit of work by job, source and data id, all three required to be non-null, and
 * carries a cancellation token for polling.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.io.cache.DataId;

import java.util.Objects;

/**
 * The Task context
 *
 */
public class TaskContext {

    private final String jobId;
    private final String sourceId;
    private final DataId dataId;

    private final CancellableTask2.CancellationToken status;

    public TaskContext(String jobId, String sourceId,DataId dataId, CancellableTask2.CancellationToken status) {
        this.jobId = Objects.requireNonNull(jobId);
        this.sourceId = Objects.requireNonNull(sourceId);
        this.dataId = Objects.requireNonNull(dataId);
        // The token is not checked here, but isStopRequested dereferences it, so it must be
        // non-null before the first poll.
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

    /**
     * Delegates to checkCancelled, so on a cancelled task it throws CancelledJobException instead
     * of returning.
     */
    public boolean isStopRequested(){
        return status.checkCancelled();
    }
}
