/*
 * Base for FEDERATE-convention join nodes whose two inputs are JoinTableScan nodes. The
 * constructors fix the join as an inner join with no correlation variables, keep a partitioned
 * distribution and a physical data signature, and set the row type directly instead of letting
 * Calcite derive it. Subclasses rebuild themselves through createJoin, because copy always throws.
 * The left and right accessors cast the inputs to JoinTableScan so that visitors can walk them.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.sql.logical.PlanSignature;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.Collections;
import java.util.Optional;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public abstract class AbstractFederateJoin extends Join implements FederateRel {

    protected final PartitionedDistribution distribution;
    /**
     * Returned by physicalSignature() and passed unchanged by subclasses into the copies that
     * createJoin builds.
     */
    protected final PhysicalDataSignature physicalSignature;

    protected AbstractFederateJoin(
            RelOptCluster cluster,
            RelNode left,
            RelNode right,
            RexNode condition,
            PartitionedDistribution distribution,
            RelDataType rowType,
            PhysicalDataSignature physicalDataSignature) {
        super(
                cluster,
                cluster.traitSetOf(FederateRel.FEDERATE_CONVENTION),
                left,
                right,
                condition,
                Collections.emptySet(),
                JoinRelType.INNER);
        this.distribution = distribution;
        // Assigning the field after super() makes getRowType return this type rather than one
        // derived from the inputs and condition.
        this.rowType = rowType;
        this.physicalSignature = physicalDataSignature;
    }

    protected AbstractFederateJoin(
            RelOptCluster cluster,
            RelNode left,
            RelNode right,
            RexNode condition,
            PartitionedDistribution distribution,
            RelDataType rowType,
            PlanSignature logicalDataSignature) {
        // Derives the physical signature from the logical one. The algorithm is always HASH_JOIN
        // and the target nodes are the node ids of the distribution's partitioning; a logical
        // signature of any kind other than the two that createSignature handles throws.
        this(
                cluster,
                left, right,
                condition,
                distribution,
                rowType,
                PhysicalDataSignature.createSignature(
                        logicalDataSignature,
                        JoinQueryBuilder.AlgoType.HASH_JOIN,
                        distribution.getPartitioning().getNodeIds()
                )
        );
    }

    @Override
    public Join copy(
            RelTraitSet traitSet,
            RexNode conditionExpr,
            RelNode left,
            RelNode right,
            JoinRelType joinType,
            boolean semiJoinDone
    ) {
        // Every call fails. Rebuilding with a new condition or new inputs goes through createJoin,
        // which keeps the distribution, row type and signature.
        throw new UnsupportedOperationException("Should not be called");
    }

    public abstract Join createJoin(RexNode conditionExpr, RelNode left, RelNode right);

    public JoinTableScan getLeftNode() {
        // Throws ClassCastException when the left input is not a JoinTableScan.
        return (JoinTableScan) super.getLeft();
    }

    public JoinTableScan getRightNode() {
        return (JoinTableScan) super.getRight();
    }

    @Override
    public ProjectField[] physicalFields() {
        // Produces one AliasedField for each field of the row type, in row-type order.
        return getRowType().getFieldList().stream().map(AliasedField::new).toArray(ProjectField[]::new);
    }

    public PartitionedDistribution getDistribution() {
        return distribution;
    }

    @Override
    public Optional<PhysicalDataSignature> physicalSignature() {
        return Optional.of(physicalSignature);
    }

    @Override
    public RelNode getRight() {
        return getRightNode();
    }

    @Override
    public RelNode getLeft() {
        return getLeftNode();
    }
}
