/*
 * Self-typed job id holder whose setter returns the concrete type for chaining.
 */
package io.siren.federate.core.action.support;

public interface JobIdCarrier<R extends JobIdCarrier<R>> {
    R setJobId(String jobId);

    String getJobId();
}
