package io.siren.federate.core.planner.rewrite;

/**
 * Marker interface.
 */
interface RewriteMarker {

}
