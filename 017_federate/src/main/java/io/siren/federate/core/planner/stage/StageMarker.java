/*
 * Package-private interface with no members, so implementing it adds no behaviour.
 */
package io.siren.federate.core.planner.stage;

interface StageMarker {
}
