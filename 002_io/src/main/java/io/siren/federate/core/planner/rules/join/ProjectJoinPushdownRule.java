/*
 * Looks at a SirenProject over a SirenJoin over two SirenTableScans and decides whether the join
 * crosses sources. A join is cross-source when both sides are FederatedSource with different
 * datasource id sets, or when exactly one side is federated. A cross-source join is rebuilt as a
 * broadcast join under a copy of the project. If the join explicitly asks for an algorithm other
 * than broadcast, a PlannerException is thrown instead. When both sides are non-federated, or both
 * are federated with equal id sets, the plan is not transformed.
 */
package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.SirenConvention;
import io.siren.federate.core.planner.rel.SirenJoin;
import io.siren.federate.core.planner.rel.SirenProject;
import io.siren.federate.core.planner.rel.SirenTableScan;
import io.siren.federate.core.planner.source.FederatedSource;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.runtime.PredicateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the sources of the scans below a {@link SirenProject} over a {@link SirenJoin}: if they are not the same,
 * the BROADCAST_JOIN algorithm is used.
 * A join between different sources that explicitly specifies another join algorithm is rejected.
 */
public class ProjectJoinPushdownRule extends RelOptRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectJoinPushdownRule.class);
    /**
     * Used as an operand predicate, so the rule fires only when at least one of the join's inputs
     * is a scan over a FederatedSource.
     */
    public final static Predicate<SirenTableScan> FEDERATED_SCAN_PREDICATE = new PredicateImpl<SirenTableScan>() {
        public boolean isFederatedScan(SirenTableScan tableFunctionScan) {
            return (tableFunctionScan.getSource() instanceof FederatedSource);
        }

        @Override
        public boolean test(SirenTableScan o) {
            return isFederatedScan(o);
        }
    };

    public final static ProjectJoinPushdownRule INSTANCE = new ProjectJoinPushdownRule();

    ProjectJoinPushdownRule() {
        // The join's children are matched unordered, so the federated scan may be on either side.
        // The null trait argument places no trait restriction on the scan.
        super(operand(SirenProject.class, operand(SirenJoin.class, unordered(
                operand(SirenTableScan.class, null, FEDERATED_SCAN_PREDICATE, any())))),
                ProjectJoinPushdownRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        return SirenConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final SirenProject project = call.rel(0);
        final SirenJoin join = call.rel(1);
        // Both join inputs are cast to SirenTableScan, so a join over anything else is skipped.
        if (!(call.getChildRels(join).get(0) instanceof SirenTableScan)
                || !(call.getChildRels(join).get(1) instanceof SirenTableScan)) {
            return;
        }
        final SirenTableScan leftScan = (SirenTableScan) call.getChildRels(join).get(0);
        final SirenTableScan rightScan = (SirenTableScan) call.getChildRels(join).get(1);
        // Kept as a lambda so that the error message, which needs the scans and field names, is
        // only built on the cross-source paths. A null algorithm or BROADCAST_JOIN returns
        // quietly, and the caller goes on to build a broadcast join.
        final Runnable throwIfUserSelectedJoin = () -> {
            final JoinQueryBuilder.AlgoType algoType = join.getAlgorithm();
            if (algoType == null || join.getAlgorithm() == JoinQueryBuilder.AlgoType.BROADCAST_JOIN) return;

            // The message uses the first conjunct of the condition, assumed to be a call whose first
            // two operands are input references, as in a single equality. Those indexes are looked
            // up in the join's row type.
            final RexCall condition = (RexCall) RelOptUtil.conjunctions(join.getCondition()).get(0);
            final RexInputRef leftInputRef = (RexInputRef) condition.getOperands().get(0);
            final RexInputRef rightInputRef = (RexInputRef) condition.getOperands().get(1);
            final List<String> fieldNames = join.getRowType().getFieldNames();
            throw new PlannerException("Join between {}.{} and {}.{} cannot use the {} algorithm because some of the " +
                    "indices are virtual",
                    leftScan.getSource().getName(),
                    fieldNames.get(leftInputRef.getIndex()),
                    rightScan.getSource().getName(),
                    fieldNames.get(rightInputRef.getIndex()),
                    algoType);
        };

        // Sets are compared with equals, so order does not matter. For example, {a, b} and {b, a}
        // leave the join unchanged, while {a} and {a, b} lead to a broadcast join.
        if (leftScan.getSource() instanceof FederatedSource && rightScan.getSource() instanceof FederatedSource) {
            final Set<String> leftDatasourceIds = ((FederatedSource) leftScan.getSource()).getDatasourceIds();
            final Set<String> rightDatasourceIds = ((FederatedSource) rightScan.getSource()).getDatasourceIds();
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                throwIfUserSelectedJoin.run();

                // The project is copied with its own expressions and row type, so the output shape
                // stays the same. Only its input is swapped for the broadcast join.
                call.transformTo(project.copy(project.getTraitSet(),
                        BroadcastJoinFactory.create(join.getLeft(), join.getRight(), join.getCondition(), join.getJoinType()),
                        project.getProjects(), project.getRowType()));
            }
        }

        // Exactly one side is federated, so the join always spans different sources. The same
        // check-then-broadcast step is applied here.
        if (leftScan.getSource() instanceof FederatedSource && !(rightScan.getSource() instanceof FederatedSource)) {
            throwIfUserSelectedJoin.run();

            call.transformTo(project.copy(project.getTraitSet(),
                    BroadcastJoinFactory.create(join.getLeft(), join.getRight(), join.getCondition(), join.getJoinType()),
                    project.getProjects(), project.getRowType()));
        }

        // This is the mirror case, with only the right side federated. The three if conditions
        // cannot hold at the same time, so at most one transformation is registered.
        if (!(leftScan.getSource() instanceof FederatedSource) && rightScan.getSource() instanceof FederatedSource) {
            throwIfUserSelectedJoin.run();

            call.transformTo(project.copy(project.getTraitSet(),
                    BroadcastJoinFactory.create(join.getLeft(), join.getRight(), join.getCondition(), join.getJoinType()),
                    project.getProjects(), project.getRowType()));
        }
    }
}
