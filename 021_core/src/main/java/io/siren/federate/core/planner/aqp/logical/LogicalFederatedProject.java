package io.siren.federate.core.planner.aqp.logical;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

/**
 * Logical (Convention.NONE) projection of the fields of its input.
 */
public class LogicalFederatedProject extends Project implements FederatedRelNode {

    protected LogicalFederatedProject(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, List<? extends RexNode> projects,
                                      RelDataType rowType) {
        super(cluster, traitSet, List.of(), input, projects, rowType, java.util.Set.of());
    }

    public static LogicalFederatedProject create(RelNode input, List<? extends RexNode> projects, List<? extends String> fieldNames) {
        final RelOptCluster cluster = input.getCluster();
        final RelDataType rowType = RexUtil.createStructType(cluster.getTypeFactory(), projects, fieldNames, null);
        return new LogicalFederatedProject(cluster, cluster.traitSetOf(Convention.NONE), input, projects, rowType);
    }

    @Override
    public Project copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects, RelDataType rowType) {
        return new LogicalFederatedProject(getCluster(), traitSet, input, projects, rowType);
    }

    /**
     * A projection produces the data of its input.
     */
    @Override
    public LogicalDataSignature getSignature() {
        return ((FederatedRelNode) this.input).getSignature();
    }

    @Override
    public void acceptVisitor(FederatedRelVisitor visitor) {
        visitor.beforeProject(this);
        ((FederatedRelNode) this.input).acceptVisitor(visitor);
        visitor.afterProject(this);
    }
}
