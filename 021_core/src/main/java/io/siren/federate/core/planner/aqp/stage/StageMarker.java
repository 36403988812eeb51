package io.siren.federate.core.planner.aqp.stage;

/**
 * A marker interface for stages.
 */
interface StageMarker {
}
