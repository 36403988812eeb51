package io.siren.federate.core.index;

import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.util.Optional;

/**
 * The point-in-time context cached on a locked reader context, so that the next pages of a
 * point-in-time search can read back what its first request saved.
 */
public class PitContextCache {

    private volatile PitExecutionContext.PitContext pitContext;

    /**
     * Replaces what the cache held.
     */
    public void setPitContext(PitExecutionContext.PitContext pitContext) {
        this.pitContext = pitContext;
    }

    public Optional<PitExecutionContext.PitContext> getPitContext() {
        return Optional.ofNullable(pitContext);
    }
}
