/*
 * Defines a leaf plan node in the join convention that stands for a position inside a join tree,
 * identified by a DeweyPath. Its row type is fixed at three integer-kind columns, and it always
 * reports the planner's tiny cost, so it never drives the choice between plans. Instances are made
 * only through create.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.plan.DeweyPath;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Represents a virtual join position,
 * it contains the shard id, segment id and doc id
 */
public class JoinPositionRel extends AbstractRelNode {

    /**
     * The position this node stands for. It is also the only term shown when the plan is
     * explained.
     */
    private final DeweyPath joinDeweyPath;

    private JoinPositionRel(RelOptCluster cluster, DeweyPath joinDeweyPath) {
        // The node has no inputs, and its trait set contains only JoinConvention.convention.
        super(cluster, cluster.traitSetOf(JoinConvention.convention));
        RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
        builder.add("_shard_id", SqlTypeName.INTEGER);
        builder.add("_segment_id", SqlTypeName.SMALLINT);
        builder.add("_doc_id", SqlTypeName.INTEGER);
        // The row type is built here rather than derived: _shard_id INTEGER, _segment_id SMALLINT,
        // _doc_id INTEGER.
        this.rowType = builder.build();
        this.joinDeweyPath = joinDeweyPath;
    }

    public DeweyPath getJoinPosition() {
        return joinDeweyPath;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Always the minimal cost, whatever the metadata says.
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        return pw.item("join-position", joinDeweyPath);
    }

    public static JoinPositionRel create(RelOptCluster cluster, DeweyPath joinDeweyPath) {
        return new JoinPositionRel(cluster, joinDeweyPath);
    }
}
