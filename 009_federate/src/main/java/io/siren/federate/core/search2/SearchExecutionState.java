/*
 * Carries one search-and-project run's inputs and outputs between steps. The search context and
 * timeout check are fixed at construction; the job id, projected fields, collector manager and
 * task report are set by the task; the hit stream is left by the executor. close releases what the
 * state holds: first the collector manager, then the context's phase releasables and one context
 * reference.
 */
package io.siren.federate.core.search2;

import io.siren.federate.core.schema.convert.VectorMetadata;
import io.siren.federate.core.schema.tuple.collector.CollectorManager;
import io.siren.federate.core.task.TimeoutJob;
import io.siren.federate.core.task.search.executor.HitStream;

import org.elasticsearch.search.internal.SearchContext;

/**
 * This is a state object providing inputs and storing outputs from each step of a search executor.
 */
public class SearchExecutionState {
    /**
     * Given by the owning task at construction; the state only hands it out through
     * getCancellableStatus.
     */
    private final TimeoutJob.TimeoutCheck cancellableStatus;
    private final SearchContext searchContext;
    private String jobId;
    /**
     * Null until an executor step sets it; the task reads total hits from it after collectHits.
     */
    private HitStream hitStream;
    private CollectorManager tupleCollectorManager;
    private VectorMetadata[] projectedFields;
    private SearchAndProjectTask.SearchTaskReport taskReport;

    public SearchExecutionState(SearchContext searchContext, TimeoutJob.TimeoutCheck cancellableStatus) {
        this.cancellableStatus = cancellableStatus;
        this.searchContext = searchContext;
    }

    public SearchContext getSearchContext() {
        return searchContext;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setHitStream(HitStream hitStream) {
        this.hitStream = hitStream;
    }

    public HitStream getHitStream() {
        return hitStream;
    }

    public void setTupleCollectorManager(CollectorManager tupleCollectorManager) {
        this.tupleCollectorManager = tupleCollectorManager;
    }

    public CollectorManager getTupleCollectorManager() {
        return tupleCollectorManager;
    }

    public void setProjectedFields(VectorMetadata[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    public VectorMetadata[] getProjectedFields() {
        return projectedFields;
    }

    public void setTaskReport(SearchAndProjectTask.SearchTaskReport taskReport) {
        this.taskReport = taskReport;
    }

    public SearchAndProjectTask.SearchTaskReport getTaskReport() {
        return taskReport;
    }

    public TimeoutJob.TimeoutCheck getCancellableStatus() {
        return cancellableStatus;
    }

    /**
     * Every step runs in a finally block, so a failing collector close still drops the context
     * reference. Each call drops one reference, so the state should be closed only once.
     */
    public void close() {
        try {
            if (tupleCollectorManager != null) {
                tupleCollectorManager.close();
            }
        } finally {
            if (getSearchContext() != null) {
                try {
                    // PHASE-lifetime releasables are cleared while this state still holds its
                    // reference to the context.
                    getSearchContext().clearReleasables(SearchContext.Lifetime.PHASE);
                } finally {
                    getSearchContext().decRef();
                }
            }
        }
    }
}
