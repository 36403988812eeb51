/*
 * Wraps a plan signature as a resource. Two instances are equal only when both the id and the
 * signature are equal, and the hash combines the two.
 */
package io.siren.federate.core.planner.lock;

import io.siren.federate.core.planner.sql.logical.PlanSignature;

import java.util.Objects;

/**
 * Internal representation of a resource to identify previous plan execution
 *
 * @see ResourceId.LogicalDataResourceId
 * @see Resource
 */
public class LogicalDataResource extends Resource {

    private final PlanSignature logicalDataSignature;

    public LogicalDataResource(String id, PlanSignature logicalDataSignature) {
        super(id);
        this.logicalDataSignature = logicalDataSignature;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj)
                && obj instanceof LogicalDataResource other
                && Objects.equals(logicalDataSignature, other.logicalDataSignature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), logicalDataSignature);
    }
}
