package io.siren.federate.core.request;

/**
 * The JobIdBuilder type that the build has to implement.
 */
public interface JobIdBuilder<R extends JobIdBuilder<R>> {

    /**
     * Returns R so calls can be chained on the concrete builder type.
     */
    R setJobId(String jobId);

    String getJobId();
}
