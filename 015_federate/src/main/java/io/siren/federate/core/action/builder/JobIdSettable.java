/*
 * Mixin that forwards setJobId to the object from getJobIdBuilder, then returns this object cast
 * to its own type B, so chained calls keep the caller's type.
 */
package io.siren.federate.core.action.builder;

public interface JobIdSettable<B extends JobIdSettable<B>> {
    default B setJobId(String binderString) {
        this.getJobIdBuilder().setJobId(binderString);
        return (B) this;
    }

    JobIdBuilder<?> getJobIdBuilder();
}
