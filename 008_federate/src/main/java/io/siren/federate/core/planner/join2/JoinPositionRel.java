package io.siren.federate.core.planner.join2;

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
 * Leaf relational node with no inputs that carries a DeweyPath marking a join position. It exposes
 * a fixed three-column row type of shard id, segment id and document id, reports a tiny cost, and
 * writes only that path when explained.
 */
public class JoinPositionRel extends AbstractRelNode {

    private final DeweyPath joinPosition;

    private JoinPositionRel(final RelOptCluster cluster,
                           final DeweyPath joinDeweyPath) {
        super(cluster, cluster.traitSetOf(SirenConvention.CONVENTION));

        final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();

        // The row type is set here rather than derived, since the node has no inputs to derive it
        // from; the field order is shard, segment, document.
        builder.add("_shard_id", SqlTypeName.INTEGER);
        builder.add("_segment_id", SqlTypeName.SMALLINT);
        builder.add("_doc_id", SqlTypeName.INTEGER);

        this.rowType = builder.build();
        this.joinPosition = joinDeweyPath;
    }


    public DeweyPath getJoinPosition() {
        return this.joinPosition;
    }

    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner,
                                      final RelMetadataQuery mq) {

        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public RelWriter explainTerms(final RelWriter pw) {

        // super.explainTerms is not called, so the path is the only term shown.
        return pw.item("join-position", joinPosition);
    }

    public static JoinPositionRel create(final RelOptCluster cluster,
                                         final DeweyPath joinDeweyPath
    ) {

        return new JoinPositionRel(cluster, joinDeweyPath);
    }
}
