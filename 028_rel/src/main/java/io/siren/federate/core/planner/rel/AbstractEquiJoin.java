/*
 * Base for the equi-joins of this package. Every join is built with the JoinConvention traits and
 * no variables set. The two key methods read the join condition as a call whose first two operands
 * are input references: the first indexes the left input, and the second indexes the combined
 * left-then-right row.
 */
package io.siren.federate.core.planner.rel;

import com.google.common.collect.ImmutableSet;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public abstract class AbstractEquiJoin extends Join {

    protected AbstractEquiJoin(RelOptCluster cluster, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, cluster.traitSetOf(JoinConvention.convention), left, right, condition, ImmutableSet.of(), joinType);
    }

    public String getLeftKeyName() {
        RexCall condition = (RexCall) getCondition();
        return getLeft().getRowType().getFieldNames().get(((RexInputRef) condition.getOperands().get(0)).getIndex());
    }

    /**
     * Example: the left input has 3 fields and the second operand indexes 4, so the right key is
     * right field 1.
     */
    public String getRightKeyName() {
        RexCall condition = (RexCall) getCondition();
        // the right operand indexes the joined row type, so shift it by the number of left fields
        return getRight().getRowType().getFieldNames().get(((RexInputRef) condition.getOperands().get(1)).getIndex() -
                getLeft().getRowType().getFieldList().size());
    }
}
