/*
 * Builder that forwards its job id to an inner JobIdCarrier, then returns itself through an
 * unchecked cast to B.
 */
package io.siren.federate.core.action.support;

import org.elasticsearch.tasks.TaskId;

public interface JobTaskCarrier<B extends JobTaskCarrier<B>> {

    JobIdCarrier<?> getJobCarrier();

    default B setJobId(final String jobId) {
        getJobCarrier().setJobId(jobId);
        return (B) this;
    }

    B setParentTaskId(TaskId parentTaskId);
}
