package io.siren.federate.core.planner.sql.logical;

import org.apache.calcite.rel.RelNode;

/**
 * A node of the logical plan of a search request with joins.
 */
public interface PlanNode extends RelNode {

    /**
     * Identifies the data this node produces, so that equal sub-plans can share it.
     */
    PlanSignature getSignature();

    /**
     * Calls enter on this node, visits the inputs in order, then calls leave.
     */
    void acceptVisitor(PlanVisitor visitor);
}
