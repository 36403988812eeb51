/*
 * Abstract base for scans that carry a list of joins and turn it into an IO cost estimate through
 * joinIoCost, which the subclasses use as their select cost.
 */
package io.siren.federate.core.planner.physical;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.IndexJoin;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;

public abstract class JoinCostScan extends TableSearchScan {

    public JoinCostScan(TableSearchScan other) {
        super(other);
    }

    public JoinCostScan(RelOptCluster cluster,
                    RelTraitSet traitSet,
                    List<RelNode> inputs,
                    RexNode rexCall,
                    Type elementType,
                    RelDataType rowType,
                    IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    protected JoinCostScan(RelOptCluster cluster,
                       RelTraitSet traitSet,
                       List<RelNode> inputs,
                       RexNode rexCall,
                       Type elementType,
                       RelDataType rowType,
                       IndexTable elasticsearchTable,
                       ProjectField[] fields) {
        // The field function ignores its argument and always returns the given array.
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable, t -> fields);
    }

    /**
     * Sums a per-join IO estimate: an IndexJoin adds 500 times the cardinality of its right
     * input's first right field, a BroadcastJoin adds the cardinality of its left input's first
     * left field, and any other join type throws IllegalArgumentException. With no joins the
     * result is 0. For example, an IndexJoin with right cardinality 10 and a BroadcastJoin with
     * left cardinality 1000 give 5000 + 1000 = 6000.
     */
    public double joinIoCost(StatisticsMetadata statistics) {
        double selectIO = 0d;
        for (Join join : joins) {
            if (join instanceof IndexJoin) {
                IndexJoin indexJoin = (IndexJoin) join;
                selectIO += 500.0 * statistics.getCardinality(indexJoin.getRight(),
                    indexJoin.rightFieldName(0));
            } else if (join instanceof BroadcastJoin) {
                BroadcastJoin broadcastJoin = (BroadcastJoin) join;
                selectIO += 1.0 * statistics.getCardinality(broadcastJoin.getLeft(),
                    broadcastJoin.leftFieldName(0));
            } else {
                throw new IllegalArgumentException("Unknown join: " + join);
            }
        }
        return selectIO;
    }
}
