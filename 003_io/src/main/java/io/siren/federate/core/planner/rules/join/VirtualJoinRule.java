/*
 * Matches a LogicalProject over a LogicalJoin that has at least one DatasourceScan child backed by
 * a DatasourceIndexTable. It rewrites the join as a BroadcastJoin under a copy of the same
 * project. The rewrite happens when exactly one side is backed by a DatasourceIndexTable, or when
 * both are but their datasource id lists differ. Nothing is registered when both sides share the
 * same id list, or when either child is not a DatasourceScan. Before any rewrite, a join whose
 * user-set algorithm is not broadcast raises a PlannerException that names both indices and join
 * fields.
 */
package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.DatasourceScan;
import io.siren.federate.core.planner.rel.FederatedConvention;
import io.siren.federate.core.planner.rel.LogicalJoin;
import io.siren.federate.core.planner.rel.LogicalProject;
import io.siren.federate.core.planner.schema.DatasourceIndexTable;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.runtime.PredicateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Turns a join that involves a virtual index into a broadcast join; any other
 * algorithm selected by the user is rejected.
 */
public class VirtualJoinRule extends RelOptRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualJoinRule.class);
    /**
     * Uses the same test as SameSourceJoinRule and narrows the scan operand to scans backed by a
     * DatasourceIndexTable.
     */
    public static final Predicate<DatasourceScan> DATASOURCE_SCAN = new PredicateImpl<DatasourceScan>() {
		public boolean isDatasourceScan(DatasourceScan tableFunctionScan) {
            return tableFunctionScan.getIndexTable() instanceof DatasourceIndexTable;
        }

        @Override
        public boolean test(DatasourceScan o) {
            return isDatasourceScan(o);
        }
    };

    public static final VirtualJoinRule INSTANCE = new VirtualJoinRule();

    VirtualJoinRule() {
        super(operand(LogicalProject.class,
            operand(LogicalJoin.class,
                unordered(operand(DatasourceScan.class, null, DATASOURCE_SCAN, any()))
            )), VirtualJoinRule.class.getSimpleName());
    }

    /**
     * Declares FederatedConvention as the convention this rule produces.
     */
    public Convention getOutConvention() {
        return FederatedConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final LogicalProject project = call.rel(0);
        final LogicalJoin join = call.rel(1);
        // Both join inputs must be a DatasourceScan; a join with any other input is skipped.
        if (!(call.getChildRels(join).get(0) instanceof DatasourceScan)
            || !(call.getChildRels(join).get(1) instanceof DatasourceScan)) {
            return;
        }
        final DatasourceScan leftScan = (DatasourceScan) call.getChildRels(join).get(0);
        final DatasourceScan rightScan = (DatasourceScan) call.getChildRels(join).get(1);

        // Deferred so that the check runs only on the paths that rewrite to a broadcast join. A
        // null algorithm means none was chosen and passes, as does BROADCAST_JOIN.
        Runnable throwIfUserSelectedJoin = () -> {
            JoinQueryBuilder.AlgoType algoType = join.getAlgoType();
            if (algoType != null && join.getAlgoType() != JoinQueryBuilder.AlgoType.BROADCAST_JOIN) {
                // Expects the condition to be a call whose first two operands are input
                // references, as in an equality between one field of each side. Their indexes are
                // looked up in the join's row type. For example, for an inner join with left
                // fields [id, name] and right fields [ref], index 2 names ref.
                RexCall condition = (RexCall) join.getCondition();
                RexInputRef leftInputRef = (RexInputRef) condition.getOperands().get(0);
                RexInputRef rightInputRef = (RexInputRef) condition.getOperands().get(1);
                List<String> fieldNames = join.getRowType().getFieldNames();
                throw new PlannerException("Join between {}.{} and {}.{} cannot use the {} algorithm because some of the indices are virtual",
                    leftScan.getIndexTable().getName(),
                    fieldNames.get(leftInputRef.getIndex()),
                    rightScan.getIndexTable().getName(),
                    fieldNames.get(rightInputRef.getIndex()),
                    algoType);
            }
        };

        // The three conditions below exclude each other, so at most one transformation is
        // registered per match.
        if (leftScan.getIndexTable() instanceof DatasourceIndexTable && rightScan.getIndexTable() instanceof DatasourceIndexTable) {
            List<String> leftDatasourceIds = ((DatasourceIndexTable) leftScan.getIndexTable()).getDatasourceIds();
            List<String> rightDatasourceIds = ((DatasourceIndexTable) rightScan.getIndexTable()).getDatasourceIds();
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                throwIfUserSelectedJoin.run();
                // The project keeps its trait set, expressions and row type. Only its input
                // changes, from the logical join to a BroadcastJoin on the same inputs, condition
                // and join type.
                call.transformTo(project.copy(project.getTraitSet(), BroadcastJoin.create(join.getLeft(), join.getRight(),
                    join.getCondition(), join.getJoinType()),
                    project.getProjects(), project.getRowType()));
            }
        }
        if (leftScan.getIndexTable() instanceof DatasourceIndexTable && !(rightScan.getIndexTable() instanceof DatasourceIndexTable)) {
            throwIfUserSelectedJoin.run();
            call.transformTo(project.copy(project.getTraitSet(), BroadcastJoin.create(join.getLeft(), join.getRight(),
                join.getCondition(), join.getJoinType()),
                project.getProjects(), project.getRowType()));
        }
        if (!(leftScan.getIndexTable() instanceof DatasourceIndexTable) && rightScan.getIndexTable() instanceof DatasourceIndexTable) {
            throwIfUserSelectedJoin.run();
            call.transformTo(project.copy(project.getTraitSet(), BroadcastJoin.create(join.getLeft(), join.getRight(),
                join.getCondition(), join.getJoinType()),
                project.getProjects(), project.getRowType()));
        }
    }
}
