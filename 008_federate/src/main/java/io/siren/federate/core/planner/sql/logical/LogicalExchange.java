/*
 * Wraps a Calcite Exchange as a logical plan node that moves the rows of one input to a
 * PartitionedDistribution. Its signature and its visitor are handed to that input, so the input
 * must itself be a PlanNode.
 */
package io.siren.federate.core.planner.sql.logical;

import io.siren.federate.core.planner.rel.PartitionedDistribution;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;

/**
 * Logical point where the rows of the input are redistributed between the nodes.
 */
public class LogicalExchange extends Exchange implements PlanNode {

    private LogicalExchange(RelOptCluster cluster, RelNode input, PartitionedDistribution distribution) {
        // The node is always built in Convention.NONE, the logical convention, whatever convention
        // the input carries.
        super(cluster, cluster.traitSetOf(Convention.NONE), input, distribution);
    }

    public static LogicalExchange create(RelNode input, PartitionedDistribution distribution) {
        return new LogicalExchange(input.getCluster(), input, distribution);
    }

    @Override
    public Exchange copy(RelTraitSet traitSet, RelNode newInput, RelDistribution newDistribution) {
        assert traitSet.containsIfApplicable(Convention.NONE);
        // The cast throws ClassCastException if a rule copies the node with a distribution that is
        // not a PartitionedDistribution. The given trait set is only checked by the assertion, and
        // is not kept.
        return new LogicalExchange(getCluster(), newInput, (PartitionedDistribution) newDistribution);
    }

    /**
     * The rows are not changed, only moved, so the exchange produces the data of its input.
     */
    @Override
    public PlanSignature getSignature() {
        return ((PlanNode) getInput()).getSignature();
    }

    @Override
    public void acceptVisitor(PlanVisitor visitor) {
        // The input is visited between enter and leave, so a visitor sees this exchange around the
        // whole subtree below it.
        visitor.enter(this);
        ((PlanNode) getInput()).acceptVisitor(visitor);
        visitor.leave(this);
    }
}
