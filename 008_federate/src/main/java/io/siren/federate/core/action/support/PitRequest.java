package io.siren.federate.core.action.support;

import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.util.Optional;

/**
 * A request on a point in time: its id, the context of the point in time once it is known, and
 * whether the search locks of the point in time are released with it.
 */
public interface PitRequest {

    String getPitId();

    Optional<PitExecutionContext.PitContext> getPitContext();

    void setPitContext(PitExecutionContext.PitContext pitContext);

    boolean isReleaseSearchLocks();

    void setReleaseSearchLocks(boolean releaseSearchLocks);
}
