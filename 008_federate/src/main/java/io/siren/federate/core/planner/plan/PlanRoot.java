package io.siren.federate.core.planner.plan;

import io.siren.federate.core.planner.join2.SirenConvention;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;

/**
 * Top of a logical plan: its inputs are the top-level scans of the searches being planned, so that
 * rules can match a scan as the root of its plan. Its row type is the one of its first input.
 */
public class PlanRoot extends AbstractRelNode {

    private final List<RelNode> inputs;

    public PlanRoot(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs) {
        super(cluster, traitSet);
        this.inputs = new ArrayList<>(inputs);
    }

    public static PlanRoot create(List<RelNode> inputs) {
        final RelOptCluster cluster = inputs.get(0).getCluster();
        return new PlanRoot(cluster, cluster.traitSetOf(SirenConvention.CONVENTION), inputs);
    }

    @Override
    public List<RelNode> getInputs() {
        return inputs;
    }

    @Override
    public void replaceInput(int ordinalInParent, RelNode p) {
        inputs.set(ordinalInParent, p);
        recomputeDigest();
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return new PlanRoot(getCluster(), traitSet, inputs);
    }

    @Override
    protected RelDataType deriveRowType() {
        return inputs.get(0).getRowType();
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        super.explainTerms(pw);
        for (int i = 0; i < inputs.size(); i++) {
            pw.input("input#" + i, inputs.get(i));
        }
        return pw;
    }
}
