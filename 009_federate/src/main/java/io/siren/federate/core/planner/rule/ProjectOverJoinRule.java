/*
 * Finds a project over a logical join where at least one side is a datasource table scan, and
 * replaces the join with a broadcast join node while keeping the project's traits, expressions and
 * row type. When both sides are datasource scans with equal datasource id lists, the match is left
 * unchanged; every other case with a datasource scan on at least one side gets the broadcast join.
 */
package io.siren.federate.core.planner.rule;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.index.DatasourceIndexTable;
import io.siren.federate.core.planner.rel.BroadcastJoinNode;
import io.siren.federate.core.planner.rel.LogicalJoinNode;
import io.siren.federate.core.planner.rel.PlannerConvention;
import io.siren.federate.core.planner.rel.ProjectNode;
import io.siren.federate.core.planner.rel.TableScanNode;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.runtime.PredicateImpl;

/**
 * Rule for handling a project over a logical join of datasource scans, which replaces the join
 * below the project with a broadcast join.
 */
public class ProjectOverJoinRule extends RelOptRule {

    /**
     * Used in the operand tree below; it accepts a scan only when its source table is a
     * DatasourceIndexTable.
     */
    public static final Predicate<TableScanNode> SOURCE_SCAN_PREDICATE =
            new PredicateImpl<TableScanNode>() {
                public boolean isSourceScan(TableScanNode tableFunctionScan) {
                    return tableFunctionScan.getSourceTable() instanceof DatasourceIndexTable;
                }

                @Override
                public boolean test(TableScanNode o) {
                    return isSourceScan(o);
                }
            };

    public static final ProjectOverJoinRule INSTANCE = new ProjectOverJoinRule();

    ProjectOverJoinRule() {
        // Unordered lets the datasource scan be either input of the join, which is why onMatch
        // checks both sides again.
        super(RelOptRule.operand(
                ProjectNode.class,
                RelOptRule.operand(LogicalJoinNode.class,
                        RelOptRule.unordered(
                                RelOptRule.operand(TableScanNode.class, null, SOURCE_SCAN_PREDICATE, RelOptRule.any())))),
                ProjectOverJoinRule.class.getSimpleName());

    }

    @Override
    public Convention getOutConvention() {
        return PlannerConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {

        // Implementation notes :
        // the join becomes a broadcast join when only one side scans a datasource,
        // or when both sides scan different datasources

        ProjectNode project = relOptRuleCall.rel(0);
        LogicalJoinNode join = relOptRuleCall.rel(1);

        // Child 0 is taken as the left side and child 1 as the right; a side that is not a
        // TableScanNode is held as null.
        RelNode leftRel = relOptRuleCall.getChildRels(join).get(0);
        RelNode rightRel = relOptRuleCall.getChildRels(join).get(1);
        TableScanNode leftScan = leftRel instanceof TableScanNode ? (TableScanNode) leftRel : null;
        TableScanNode rightScan = rightRel instanceof TableScanNode ? (TableScanNode) rightRel : null;

        // Datasource id lists are compared with List.equals, which is order sensitive: [a] against
        // [b] gives a broadcast join, [a, b] against [a, b] gives none, and [a, b] against [b, a]
        // still counts as different.
        if (isDatasourceScan(leftScan) && isDatasourceScan(rightScan)) {
            List<String> leftDatasourceIds = ((DatasourceIndexTable)leftScan.getSourceTable()).getDatasourceIds();
            List<String> rightDatasourceIds = ((DatasourceIndexTable)rightScan.getSourceTable()).getDatasourceIds();
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                // The project is copied over a new BroadcastJoinNode built from the join's inputs,
                // condition and join type; its expressions and row type are unchanged, so the
                // output columns stay the same.
                relOptRuleCall.transformTo(
                        project.copy(
                                project.getTraitSet(),
                                BroadcastJoinNode.create(
                                        join.getLeft(),
                                        join.getRight(), join.getCondition(),
                                        join.getJoinType()
                                ),
                                project.getProjects(),
                                project.getRowType()
                        ));
            }
        }

        // The three conditions exclude each other, so one match registers at most one replacement.
        if (isDatasourceScan(leftScan) && !isDatasourceScan(rightScan)) {
                relOptRuleCall.transformTo(
                        project.copy(
                                project.getTraitSet(),
                                BroadcastJoinNode.create(
                                        join.getLeft(),
                                        join.getRight(), join.getCondition(),
                                        join.getJoinType()
                                ),
                                project.getProjects(),
                                project.getRowType()
                        ));

        }

        if (!isDatasourceScan(leftScan) && isDatasourceScan(rightScan)) {
                relOptRuleCall.transformTo(
                        project.copy(
                                project.getTraitSet(),
                                BroadcastJoinNode.create(
                                        join.getLeft(),
                                        join.getRight(), join.getCondition(),
                                        join.getJoinType()
                                ),
                                project.getProjects(),
                                project.getRowType()
                        ));
        }


    }

    /**
     * Null stands for a side that is not a TableScanNode, so such a side never counts as a
     * datasource scan.
     */
    private static boolean isDatasourceScan(TableScanNode scan) {
        return scan != null && scan.getSourceTable() instanceof DatasourceIndexTable;
    }

}
