package io.siren.federate.core.planner.aqp.logical;

import org.apache.calcite.rel.RelNode;

/**
 * A node of the logical plan of a federated search.
 */
public interface FederatedRelNode extends RelNode {

    /**
     * Identifies the data the node produces, so equal data of different plans can be shared.
     */
    LogicalDataSignature getSignature();

    /**
     * Visits the node, then its inputs, then the node again.
     */
    void acceptVisitor(FederatedRelVisitor visitor);
}
