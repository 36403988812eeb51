/*
 * A leaf relation in EsConvention that carries a DeweyPath for a join's position. Its row type is
 * fixed at three columns: _shard_id as an integer, _segment_id as a smallint and _doc_id as an
 * integer. It has a tiny self cost, and its explain output shows only the path.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.planner.plan.DeweyPath;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;

public class JoinPositionRel extends AbstractRelNode {
    private final DeweyPath joinPosition;

    /**
     * The constructor is private, so instances come only from create.
     */
    private JoinPositionRel(RelOptCluster cluster, DeweyPath joinDeweyPath) {
        super(cluster, cluster.traitSetOf(EsConvention.CONVENTION));
        RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
        builder.add("_shard_id", SqlTypeName.INTEGER);
        builder.add("_segment_id", SqlTypeName.SMALLINT);
        builder.add("_doc_id", SqlTypeName.INTEGER);
        // The row type is assigned directly to the inherited field, so it does not depend on any
        // input.
        rowType = builder.build();
        this.joinPosition = joinDeweyPath;
    }

    public DeweyPath getJoinPosition() {
        return joinPosition;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // super.explainTerms is not called, so the join-position item is the only term written.
        return pw.item("join-position", joinPosition);
    }

    public static JoinPositionRel create(RelOptCluster cluster, DeweyPath joinDeweyPath) {
        return new JoinPositionRel(cluster, joinDeweyPath);
    }
}
