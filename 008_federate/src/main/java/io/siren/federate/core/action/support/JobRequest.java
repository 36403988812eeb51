package io.siren.federate.core.action.support;

import io.siren.federate.core.action.request.JobIdHolder;

/**
 * Common interface for the federate requests that are bound to a job.
 *
 * @param <R> Request type (used for fluent setters).
 */
public interface JobRequest<R extends JobRequest<R>> extends JobIdHolder<R> {

    /**
     * Returns the request itself so setters can be chained.
     */
    R setJobId(String jobId);

    String getJobId();

}
