package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.FederatedConvention;
import io.siren.federate.core.planner.rel.FederateScanFactory;
import io.siren.federate.core.planner.rel.JoinRelFactory;
import io.siren.federate.core.planner.rel.LogicalProject;
import io.siren.federate.core.planner.schema.FederatedSourceInfo;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.runtime.PredicateImpl;

public class ProjectJoinPushdownRule extends RelOptRule {

    /**
     * Used to require that at least one matched join input is a scan of a federated source.
     */
    public static final Predicate<FederateScanFactory> FEDERATED_SCAN_PREDICATE = new PredicateImpl<FederateScanFactory>() {
        public boolean isFederatedScan(FederateScanFactory tableFunctionScan) {
            return tableFunctionScan.getSourceInfo() instanceof FederatedSourceInfo;
        }

        @Override
        public boolean test(FederateScanFactory o) {
            return isFederatedScan(o);
        }
    };
    public static final ProjectJoinPushdownRule INSTANCE =
            new ProjectJoinPushdownRule();

    ProjectJoinPushdownRule() {
        // Matches a project over a join in which at least one input is a federated scan.
        super(operand(LogicalProject.class,
                operand(JoinRelFactory.class, unordered(operand(FederateScanFactory.class,  null, FEDERATED_SCAN_PREDICATE,any())))),
                ProjectJoinPushdownRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        return FederatedConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        LogicalProject project = call.rel(0);
        JoinRelFactory join = call.rel(1);
        // Both join children are cast to scans, with child 0 as left and child 1 as right. A join
        // input of any other kind fails the cast.
        FederateScanFactory leftScan = (FederateScanFactory) call.getChildRels(join).get(0);
        FederateScanFactory rightScan = (FederateScanFactory) call.getChildRels(join).get(1);

        // The three checks below are mutually exclusive, so at most one transform is registered
        // per match.
        if (leftScan.getSourceInfo() instanceof FederatedSourceInfo && rightScan.getSourceInfo() instanceof FederatedSourceInfo) {
            //TODO: perhaps extract down to a logical Project
            List<String> leftDatasourceIds = ((FederatedSourceInfo) leftScan.getSourceInfo()).getDatasourceIds();
            List<String> rightDatasourceIds = ((FederatedSourceInfo) rightScan.getSourceInfo()).getDatasourceIds();
            // Two federated sides with equal datasource id lists (order counts) register nothing
            // here.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                // The project is copied unchanged on top of a broadcast join built from the join's
                // inputs, condition and type.
                call.transformTo(project.copy(project.getTraitSet(), BroadcastJoinFactory.create(join.getLeft(),join.getRight(),join.getCondition(),join.getJoinType()), project.getProjects(), project.getRowType()));
            }
        }

        // One federated side is enough to get a broadcast join, whichever side it is.
        if (leftScan.getSourceInfo() instanceof FederatedSourceInfo && !(rightScan.getSourceInfo() instanceof FederatedSourceInfo)) {
            //TODO: perhaps extract down to a logical Project
            call.transformTo(project.copy(project.getTraitSet(), BroadcastJoinFactory.create(join.getLeft(),join.getRight(),join.getCondition(),join.getJoinType()), project.getProjects(), project.getRowType()));
        }
        if (!(leftScan.getSourceInfo() instanceof FederatedSourceInfo) && rightScan.getSourceInfo() instanceof FederatedSourceInfo) {
            //TODO: perhaps extract down to a logical Project
            call.transformTo(project.copy(project.getTraitSet(), BroadcastJoinFactory.create(join.getLeft(),join.getRight(),join.getCondition(),join.getJoinType()), project.getProjects(), project.getRowType()));
        }

    }
}
