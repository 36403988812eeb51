package io.siren.federate.core.request;

/**
 * The JobIdAware type that the build has to implement.
 */
public interface JobIdAware<B extends JobIdAware<B>> {

    /**
     * @return the builder instance
     */
    JobIdBuilder<?> getJobIdBuilder();

    /**
     * Sets the job id for this request.
     *
     * @param jobId the job id.
     * @return the request.
     */
    default B setJobId(String jobId) {
        getJobIdBuilder().setJobId(jobId);
        // This unchecked cast holds only when B is the implementing class itself.
        return (B) this;
    }
}
