/*
 * Contract for requests that carry a job id, with a setter that returns the implementing type for
 * chaining.
 */
package io.siren.federate.core.action.request;

@SuppressWarnings("UnusedReturnValue")
public interface JobIdHolder<R extends JobIdHolder<R>> {
  R setJobId(String jobId);

  String getJobId();
}
