/*
 * Holds one physical node, set at construction and returned unchanged by its getter.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.fields.FederatePhysicalNode;

/**
 * Wraps a physical relational node.
 */
public class ScanRelWrapper {
    private final FederatePhysicalNode relNode;

    public ScanRelWrapper(FederatePhysicalNode relNode) {
        this.relNode = relNode;
    }

    public FederatePhysicalNode getRelNode() {
        return relNode;
    }
}
