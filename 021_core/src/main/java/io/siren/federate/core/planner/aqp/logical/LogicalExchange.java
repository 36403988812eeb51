/*
 * Logical exchange node in the Calcite plan that marks where its single input is redistributed by
 * a partitioned distribution. It always stays in the NONE convention and reports its input's
 * signature as its own. During visitor traversal it visits its input between the beforeExchange
 * and afterExchange callbacks.
 */
package io.siren.federate.core.planner.aqp.logical;

import io.siren.federate.core.planner.aqp.relbuild.PartitionedDistribution;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;

public class LogicalExchange extends Exchange implements FederatedRelNode{

    protected LogicalExchange(RelOptCluster cluster, RelNode input, PartitionedDistribution distribution) {
         // The trait set is always rebuilt as NONE, so any traits carried by the input are not
         // kept.
         super(cluster, cluster.traitSetOf(Convention.NONE), input, distribution);
    }

    @Override
    public Exchange copy(RelTraitSet traitSet, RelNode newInput, RelDistribution newDistribution) {
        assert traitSet.containsIfApplicable(Convention.NONE);
        // Only a PartitionedDistribution is accepted, because the constructor and the cast below
        // need that type.
        assert newDistribution instanceof PartitionedDistribution;
        LogicalExchange exchange = new LogicalExchange(getCluster(), newInput,
            (PartitionedDistribution) newDistribution);
        return exchange;
    }

    public static LogicalExchange create(RelNode input, PartitionedDistribution distribution) {
        final RelOptCluster cluster = input.getCluster();
        return new LogicalExchange(cluster, input, distribution);
    }

    @Override
    public LogicalDataSignature getSignature() {
        // The input must be a FederatedRelNode, otherwise this cast throws ClassCastException.
        return ((FederatedRelNode) this.input).getSignature();
    }

    @Override
    public void acceptVisitor(FederatedRelVisitor logicalVisitor) {
        logicalVisitor.beforeExchange(this);
        ((FederatedRelNode)this.input).acceptVisitor(logicalVisitor);
        logicalVisitor.afterExchange(this);
    }
}
