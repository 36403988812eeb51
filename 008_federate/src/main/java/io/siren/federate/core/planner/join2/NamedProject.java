/*
 * Projection in the Siren convention whose output field names are chosen by the caller. create
 * builds the row type from the projected expressions' types and the given names. The node reports
 * a tiny cost, so it barely affects plan choice.
 */
package io.siren.federate.core.planner.join2;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.validate.SqlValidatorUtil;

public class NamedProject extends Project {

    protected NamedProject(final RelOptCluster cluster,
                           RelNode input,
                           List<? extends RexNode> projects,
                           RelDataType rowType) {
        // Whatever traits the caller had, the node is placed in the Siren convention.
        super(cluster, cluster.traitSetOf(SirenConvention.CONVENTION), input, projects, rowType);
    }

    @Override
    public Project copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects, RelDataType rowType) {
        assert traitSet.containsIfApplicable(SirenConvention.CONVENTION);
        // The given rowType is kept as is, so copies keep the names chosen at creation.
        return new NamedProject(getCluster(), input, projects, rowType);
    }

    @Override
    public RelNode accept(final RelShuttle shuttle) {
        return shuttle.visit(this);
    }


    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner,
                                      final RelMetadataQuery mq) {


        return planner.getCostFactory().makeTinyCost();
    }

    public static NamedProject create(RelNode input, final List<? extends RexNode> projects, List<String> fieldNames) {
        final RelOptCluster cluster = input.getCluster();
        // Types come from the expressions and names come from fieldNames, with F_SUGGESTER used by
        // Calcite to make the names unique where needed.
        final RelDataType rowType =
                RexUtil.createStructType(cluster.getTypeFactory(), projects, fieldNames,
                        SqlValidatorUtil.F_SUGGESTER);

        return new NamedProject(cluster, input, projects, rowType);
    }
}
