/*
 * Defines the shared base for physical inner joins whose two inputs are distributed table scans,
 * built on Calcite's Join. Subclasses are built either with a ready physical signature or with a
 * logical one that becomes a hash-join signature. Since the Calcite copy hook is disabled, they
 * are rebuilt through withInputs. The left and right accessors are narrowed, so every input read
 * goes through a cast to DistributedTableScan, and the physical fields come from the preset row
 * type.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalFieldAdapter;
import io.siren.federate.core.planner.plan.logical.LogicalDataSignature;
import io.siren.federate.core.planner.target.Distribution;

import java.util.Collections;
import java.util.Optional;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public abstract class AbstractDistributedJoin extends Join implements PhysicalNode {

    protected final Distribution distribution;
    protected final PhysicalDataSignature physicalSignature;

    protected AbstractDistributedJoin(
            RelOptCluster cluster, RelNode left,
            RelNode right, RexNode condition,
            Distribution distribution, RelDataType rowType,
            PhysicalDataSignature physicalDataSignature) {
        // The trait set always carries CONVENTION, and the join type is fixed to INNER with no
        // correlation variables, whatever the subclass.
        super(
                cluster, cluster.traitSetOf(CONVENTION),
                left, right, condition,
                Collections.emptySet(), JoinRelType.INNER
        );
        this.distribution = distribution;
        // Presets Calcite's cached row type, so getRowType returns the given type instead of
        // deriving one from the inputs.
        this.rowType = rowType;
        this.physicalSignature = physicalDataSignature;
    }

    protected AbstractDistributedJoin(
            RelOptCluster cluster, RelNode left,
            RelNode right, RexNode condition,
            Distribution distribution, RelDataType rowType,
            LogicalDataSignature logicalDataSignature) {
        // Every join built from a logical signature is tagged with the HASH_JOIN algorithm,
        // whatever the subclass.
        this(
                cluster, left, right, condition, distribution, rowType,
                PhysicalDataSignature.of(logicalDataSignature, JoinQueryBuilder.AlgoType.HASH_JOIN)
        );
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        // Any path that copies a join through this hook fails here; subclasses are rebuilt through
        // withInputs instead.
        throw new UnsupportedOperationException("Should not be called");
    }

    public abstract Join withInputs(RexNode condition, RelNode left, RelNode right);

    public DistributedTableScan getLeftScan() {
        // Calls super.getLeft because getLeft is overridden to call this method, so calling the
        // override would recurse without end. An input that is not a scan throws
        // ClassCastException.
        return (DistributedTableScan) super.getLeft();
    }

    public DistributedTableScan getRightScan() {
        return (DistributedTableScan) super.getRight();
    }

    @Override
    public PhysicalField[] getPhysicalFields() {
        // One adapter per row type field, in row order, built with the one-argument form, so no
        // underlying projection name is attached as in the scan.
        return getRowType().getFieldList().stream().map(PhysicalFieldAdapter::new).toArray(PhysicalField[]::new);
    }

    public Distribution getDistribution() {
        return distribution;
    }

    @Override
    public Optional<PhysicalDataSignature> getPhysicalSignature() {
        // Optional.of throws NullPointerException when the signature is null, so every subclass
        // must supply one.
        return Optional.of(physicalSignature);
    }

    @Override
    public RelNode getRight() {
        return getRightScan();
    }

    @Override
    public RelNode getLeft() {
        return getLeftScan();
    }
}
