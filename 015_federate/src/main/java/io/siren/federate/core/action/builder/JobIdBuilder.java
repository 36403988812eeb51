/*
 * Self-typed contract for an object that holds a job id, whose setter returns the concrete type so
 * calls can be chained.
 */
package io.siren.federate.core.action.builder;

public interface JobIdBuilder<R extends JobIdBuilder<R>> {
    public R setJobId(String binderString);
    public String getJobId();
}
