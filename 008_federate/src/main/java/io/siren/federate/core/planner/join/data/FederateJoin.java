/*
 * Concrete FEDERATE join node built from a logical plan signature. Copies made by createJoin reuse
 * the physical signature that was already computed instead of deriving it again. Visitors reach
 * this node only after both of its input scans.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.sql.logical.PlanSignature;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class FederateJoin extends AbstractFederateJoin {

    /**
     * Called only from createJoin, so a copy carries over the existing physical signature rather
     * than building one from a logical signature.
     */
    private FederateJoin(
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

    public FederateJoin(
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
        // Only the condition and the two inputs change. The cluster, distribution, row type and
        // physical signature all come from this node.
        return new FederateJoin(getCluster(), left, right, conditionExpr, distribution, rowType, physicalSignature);
    }

    @Override
    public void accept(JoinScanVisitor visitor) {
        getLeftNode().accept(visitor);
        getRightNode().accept(visitor);
        visitor.visit(this);
    }
}
