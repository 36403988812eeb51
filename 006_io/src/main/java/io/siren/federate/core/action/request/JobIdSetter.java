/*
 * Forwards a job id to the holder returned by jobIdHolder and returns this builder for chaining.
 */
package io.siren.federate.core.action.request;

public interface JobIdSetter<B extends JobIdSetter<B>> {

  JobIdHolder<?> jobIdHolder();

  default B setJobId(String jobId) {
    jobIdHolder().setJobId(jobId);
    return (B) this;
  }
}
