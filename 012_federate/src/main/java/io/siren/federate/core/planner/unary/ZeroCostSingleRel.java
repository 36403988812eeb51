/*
 * Defines a single-input relational node whose own cost is always zero, so it adds nothing of its
 * own to the cost the planner compares. create builds one over an input, and the copy methods
 * rebuild it in the same cluster with new traits or a new input.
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

/**
 * A SingleRel node that has zero cost.
 */
public class ZeroCostSingleRel extends SingleRel {

    protected ZeroCostSingleRel(RelOptCluster cluster,
                                RelTraitSet traits,
                                RelNode input) {
        super(cluster, traits, input);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        return planner.getCostFactory().makeZeroCost();
    }

    public static ZeroCostSingleRel create(RelNode input){
        // The new node takes both its cluster and its traits from the input.
        return new ZeroCostSingleRel(input.getCluster(), input.getTraitSet(), input);
    }

    public final ZeroCostSingleRel copyWithInputs(RelTraitSet traitSet, List<RelNode> inputs) {
        // sole expects the list to hold exactly one node, matching the single input.
        return copyWithInput(traitSet, sole(inputs));
    }

    public ZeroCostSingleRel copyWithInput(RelTraitSet traitSet, RelNode input) {
        return new ZeroCostSingleRel(getCluster(), traitSet, input);
    }

    @Override
    public RelNode copy(RelTraitSet relTraitSet, List list) {
        return copyWithInputs(relTraitSet, list);
    }
}
