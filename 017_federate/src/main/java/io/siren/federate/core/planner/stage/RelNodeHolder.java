/*
 * Wraps the rel node tied to a stage, and toString shows the wrapped node.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.engine.logical.JoinRel;
import io.siren.federate.core.planner.engine.logical.LogicalExchange;

import org.apache.calcite.rel.RelNode;

public class RelNodeHolder {

    private final RelNode relNode;

    public RelNodeHolder(RelNode relNode) {
        this.relNode = relNode;
    }

    public RelNode getRelNode() {
        return relNode;
    }

    /**
     * Assumes the node is a LogicalExchange, and getJoinInput further assumes that its input is a
     * JoinRel; any other shape throws ClassCastException.
     */
    public LogicalExchange getJoinRelNode() {
        return ((LogicalExchange) relNode);
    }

    public JoinRel getJoinInput() {
        return (JoinRel) getJoinRelNode().getInput();
    }

    @Override
    public String toString() {
        return relNode.toString();
    }

}
