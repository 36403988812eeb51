/*
 * A Calcite Project in the logical NONE convention whose row type is derived from the projected
 * expressions and their names. Like the exchange, it forwards its signature and the visitor to its
 * single input, which must be a PlanNode.
 */
package io.siren.federate.core.planner.sql.logical;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.validate.SqlValidatorUtil;

/**
 * Logical projection of the fields of its input.
 */
public class PlanOperator extends Project implements PlanNode {

    private PlanOperator(RelOptCluster cluster, RelNode input, List<? extends RexNode> projects, RelDataType rowType) {
        // List.of() gives the projection no hints. The row type is the one built in create or
        // passed to copy.
        super(cluster, cluster.traitSetOf(Convention.NONE), List.of(), input, projects, rowType);
    }

    public static PlanOperator create(RelNode input, List<? extends RexNode> projects, List<String> fieldNames) {
        final RelOptCluster cluster = input.getCluster();
        // The suggester makes repeated or missing field names unique, so the row type never holds
        // two fields with the same name.
        final RelDataType rowType = RexUtil.createStructType(cluster.getTypeFactory(), projects, fieldNames,
                SqlValidatorUtil.F_SUGGESTER);
        return new PlanOperator(cluster, input, projects, rowType);
    }

    @Override
    public Project copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects, RelDataType rowType) {
        // Only the convention is checked, and only with assertions enabled. The copy is built in
        // NONE again, so any other traits of traitSet are not carried over.
        assert traitSet.containsIfApplicable(Convention.NONE);
        return new PlanOperator(getCluster(), input, projects, rowType);
    }

    /**
     * A projection reads the data of its input.
     */
    @Override
    public PlanSignature getSignature() {
        return ((PlanNode) getInput()).getSignature();
    }

    @Override
    public void acceptVisitor(PlanVisitor visitor) {
        // The projection changes columns but not which data is read, so the visitor walks straight
        // on into the input after entering this node.
        visitor.enter(this);
        ((PlanNode) getInput()).acceptVisitor(visitor);
        visitor.leave(this);
    }
}
