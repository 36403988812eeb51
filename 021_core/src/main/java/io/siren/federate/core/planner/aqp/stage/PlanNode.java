package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

/**
 * Wraps a scope of a relational expression (i.e. a plan).
 */
public class PlanNode {
    private final RelNode relNode;

    public PlanNode(RelNode relNode) {
        this.relNode = relNode;
    }

    public RelNode getRelNode() {
        return relNode;
    }

    /**
     * Returns the top operator of this scope (i.e. an {@link LogicalExchange})
     */
    public LogicalExchange getTopOperator() {
        // Throws ClassCastException unless the wrapped node is a LogicalExchange, so only call
        // this on join stage scopes.
        return (LogicalExchange) relNode;
    }

    /**
     * Returns the child operator of this scope, i.e. the {@link LogicalJoin} below the top operator.
     */
    public LogicalJoin getChildOperator() {
        // Assumes the exchange's single input is the join; anything else throws
        // ClassCastException.
        return (LogicalJoin) getTopOperator().getInput();
    }

    @Override
    public String toString() {
        return relNode.toString();
    }
}
