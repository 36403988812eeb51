/*
 * An abstract scan that estimates an IO cost for the joins attached to it. computeJoinIO walks the
 * joins list inherited from TableSearchScan. For each join it multiplies a fixed start-up factor
 * by a cardinality from the statistics query: 500 times the right-side field cardinality for an
 * IndexJoin, and 1 times the left-side field cardinality for a BroadcastJoin.
 */
package io.siren.federate.core.planner.elasticsearch;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.IndexJoin;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.planner.table.ElasticsearchTable;

public abstract class JoinCostScan extends TableSearchScan {

    public JoinCostScan(final TableSearchScan that) {
        super(that);
    }

    public JoinCostScan(
            final RelOptCluster cluster,
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * Computes the IO cost of the joins attached to this scan.
     *
     * @param mq statistics query used for the cardinalities
     * @return the summed IO cost
     */
    public double computeJoinIO(final StatisticsQuery mq) {
        // If setJoins was never called, joins is the inherited empty list and the result is 0.
        double selectIO = 0;

        for (Join join : joins) {
            if (join instanceof IndexJoin) {
                IndexJoin ij = (IndexJoin)join;
                // For example, a right field cardinality of 20 adds 500 * 20 = 10000 to the total.
                final double startUpCost = 500D;
                selectIO += startUpCost *
                    mq.getCardinality(ij.getRight(), ij.getRightFieldName());
            }
            else if (join instanceof BroadcastJoin) {
                BroadcastJoin bj = (BroadcastJoin)join;

                final double startUpCost = 1D;
                // A broadcast join costs its left field cardinality unchanged, so a cardinality of
                // 20 adds 20.
                selectIO += startUpCost *
                    mq.getCardinality(bj.getLeft(), bj.getLeftFieldName());
            }
            else {
                // Any other Join subclass aborts the whole estimate rather than being costed as
                // zero.
                throw new IllegalArgumentException("Unknown join: " + join);
            }
        }

        return selectIO;
    }
}
