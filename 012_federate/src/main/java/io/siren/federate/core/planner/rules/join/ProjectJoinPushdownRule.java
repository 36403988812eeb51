/*
 * Matches a FederatedProject over an AlgorithmJoin that has at least one federated search scan
 * among its inputs, and replaces the join with a broadcast join under a copy of the same project.
 * The rewrite happens when exactly one side is federated, or when both are federated over
 * different datasource id lists; two federated scans over equal lists are left as they are. The
 * rule reports the join convention as its output convention.
 */
package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.JoinConvention;
import io.siren.federate.core.planner.rel.SearchScan;
import io.siren.federate.core.planner.rel.AlgorithmJoin;
import io.siren.federate.core.planner.rel.FederatedProject;
import io.siren.federate.core.planner.schema.FederatedSourceInfo;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.runtime.PredicateImpl;

public class ProjectJoinPushdownRule extends RelOptRule {

    /**
     * Accepts a scan only when its table metadata is a FederatedSourceInfo; the constructor uses
     * it so that the rule fires only when some join input is a federated scan.
     */
    public static final Predicate<SearchScan> FEDERATED_SCAN_PREDICATE = new PredicateImpl<SearchScan>() {
        public boolean isFederatedScan(SearchScan tableFunctionScan) {
            return tableFunctionScan.getTableMetadata() instanceof FederatedSourceInfo;
        }

        @Override
        public boolean test(SearchScan o) {
            return isFederatedScan(o);
        }
    };
    public static final ProjectJoinPushdownRule INSTANCE =
            new ProjectJoinPushdownRule();

    ProjectJoinPushdownRule() {
        super(operand(FederatedProject.class,
                operand(AlgorithmJoin.class, unordered(operand(SearchScan.class,  null, FEDERATED_SCAN_PREDICATE,any())))),
                ProjectJoinPushdownRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        return JoinConvention.convention;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // rel(0) and rel(1) follow the operand tree, so the project comes first and the join
        // second.
        FederatedProject project = call.rel(0);
        AlgorithmJoin join = call.rel(1);
        // Both join children are cast to scans, with child 0 as left and child 1 as right. A join
        // with an input of any other kind is skipped.
        if (!(call.getChildRels(join).get(0) instanceof SearchScan) || !(call.getChildRels(join).get(1) instanceof SearchScan)) {
            return;
        }
        // Child 0 is the left input and child 1 the right, matching the join.getLeft and
        // join.getRight calls used to build the broadcast join.
        SearchScan leftScan = (SearchScan) call.getChildRels(join).get(0);
        SearchScan rightScan = (SearchScan) call.getChildRels(join).get(1);

        if (leftScan.getTableMetadata() instanceof FederatedSourceInfo && rightScan.getTableMetadata() instanceof FederatedSourceInfo) {
            //TODO: perhaps extract down to a logical Project
            List<String> leftDatasourceIds = ((FederatedSourceInfo) leftScan.getTableMetadata()).getDatasourceIds();
            List<String> rightDatasourceIds = ((FederatedSourceInfo) rightScan.getTableMetadata()).getDatasourceIds();
            // Lists are compared element by element in order, so ids [a, b] against [b, a] count
            // as different and still lead to a broadcast join.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                // The project keeps its expressions and row type; only its input changes, from the
                // matched join to a broadcast join over the same two inputs, condition and join
                // type.
                call.transformTo(project.copy(project.getTraitSet(), BroadcastJoin.create(join.getLeft(),join.getRight(),join.getCondition(),join.getJoinType()), project.getProjects(), project.getRowType()));
            }
        }

        // The three checks exclude each other, so at most one transformTo runs per match. Two
        // non-federated inputs never get here, because the operand predicate requires a federated
        // scan.
        if (leftScan.getTableMetadata() instanceof FederatedSourceInfo && !(rightScan.getTableMetadata() instanceof FederatedSourceInfo)) {
            //TODO: perhaps extract down to a logical Project
            call.transformTo(project.copy(project.getTraitSet(), BroadcastJoin.create(join.getLeft(),join.getRight(),join.getCondition(),join.getJoinType()), project.getProjects(), project.getRowType()));
        }
        if (!(leftScan.getTableMetadata() instanceof FederatedSourceInfo) && rightScan.getTableMetadata() instanceof FederatedSourceInfo) {
            //TODO: perhaps extract down to a logical Project
            call.transformTo(project.copy(project.getTraitSet(), BroadcastJoin.create(join.getLeft(),join.getRight(),join.getCondition(),join.getJoinType()), project.getProjects(), project.getRowType()));
        }

    }
}
