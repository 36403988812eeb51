/*
 * Single-input relational node that adds no cost of its own, so the planner weighs only its input.
 * create builds one with the input's cluster and traits. Copying goes through copyWithInputs,
 * which takes the single input and hands it to copyWith.
 */
package io.siren.federate.core.planner.unary;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

public class ZeroCostSingleRel extends SingleRel {
    /**
     * Creates a <code>SingleRel</code>
     *
     * @param cluster Cluster this relational expression belongs to
     * @param traits  Trait set of this relational expression
     * @param input   Input relational expression
     */
    protected ZeroCostSingleRel(RelOptCluster cluster, RelTraitSet traits, RelNode input) {
        super(cluster, traits, input);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Zero self cost means wrapping an input in this node never changes which alternative the
        // planner prefers.
        return planner.getCostFactory().makeZeroCost();
    }

    public static ZeroCostSingleRel create(RelNode input) {
        return new ZeroCostSingleRel(input.getCluster(), input.getTraitSet(), input);
    }

    public final ZeroCostSingleRel copyWithInputs(RelTraitSet traitSet, List<RelNode> inputs) {
        // sole takes the one element of the inputs list, since this node has exactly one input.
        return copyWith(traitSet, sole(inputs));
    }

    public ZeroCostSingleRel copyWith(RelTraitSet traitSet, RelNode input) {
        return new ZeroCostSingleRel(getCluster(), traitSet, input);
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List inputs) {
        // Takes a raw List to match Calcite's signature; copyWithInputs is final, so subclasses
        // change copying by overriding copyWith.
        return copyWithInputs(traitSet, inputs);
    }
}
