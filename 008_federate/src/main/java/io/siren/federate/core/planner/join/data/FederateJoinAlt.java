/*
 * A second concrete FEDERATE join node, built and visited the same way as FederateJoin. It differs
 * only in its class, and createJoin keeps copies in that class, so code that checks types can tell
 * the two kinds apart.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.sql.logical.PlanSignature;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class FederateJoinAlt extends AbstractFederateJoin {

    /**
     * Reached only from createJoin, which already holds a physical signature to pass through.
     */
    private FederateJoinAlt(
            RelOptCluster cluster,
            RelNode left,
            RelNode right,
            RexNode condition,
            PartitionedDistribution distribution,
            RelDataType rowType,
            PhysicalDataSignature physicalDataSignature) {
        super(
                cluster,
                left,
                right,
                condition,
                distribution,
                rowType,
                physicalDataSignature);
    }

    public FederateJoinAlt(
            RelOptCluster cluster,
            RelNode left,
            RelNode right,
            RexNode condition,
            PartitionedDistribution distribution,
            RelDataType rowType,
            PlanSignature logicalDataSignature) {
        super(
                cluster,
                left, right,
                condition,
                distribution,
                rowType,
                logicalDataSignature);
    }

    @Override
    public Join createJoin(RexNode conditionExpr, RelNode left, RelNode right) {
        // Copies remain FederateJoinAlt and keep this node's distribution, row type and physical
        // signature; only the condition and the two inputs are replaced.
        return new FederateJoinAlt(getCluster(), left, right, conditionExpr, distribution, rowType, physicalSignature);
    }

    @Override
    public void accept(JoinScanVisitor visitor) {
        getLeftNode().accept(visitor);
        getRightNode().accept(visitor);
        visitor.visit(this);
    }
}
