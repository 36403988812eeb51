/*
 * Resource identified by a logical data signature. Its id is derived from the signature's hash,
 * and equality also compares the signature itself.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.planner.aqp.logical.LogicalDataSignature;

import java.util.Objects;

/**
 * Resource identified by a logical data signature.
 *
 */
public class LogicalDataResource extends Resource {

    private final LogicalDataSignature signature;

    public LogicalDataResource(LogicalDataSignature logicalDataSignature) {
        super(resourceIdFor(logicalDataSignature));
        this.signature = logicalDataSignature;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof LogicalDataResource other && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), signature);
    }

    public static String resourceIdFor(LogicalDataSignature logicalDataSignature) {
        // Two different signatures with the same hash, say 7, both get "LogicalDataResource-7".
        // Registration by id would then treat them as one resource, but equals here still tells
        // them apart.
        return "LogicalDataResource-" + logicalDataSignature.hashCode();
    }
}
