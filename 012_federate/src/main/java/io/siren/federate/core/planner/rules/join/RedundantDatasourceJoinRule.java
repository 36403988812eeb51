package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.rel.SearchScan;
import io.siren.federate.core.planner.rel.FederatedProject;
import io.siren.federate.core.planner.schema.FederatedSourceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.runtime.PredicateImpl;

/**
 * Rule that removes joins between scans over the same datasources from the inputs of a scan.
 *
 * This rule only fires on scans of a federated source.
 */
public class RedundantDatasourceJoinRule extends RelOptRule {

    /**
     * Restricts the scan operand to scans whose source info is a FederatedSourceInfo.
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
    public static final RedundantDatasourceJoinRule INSTANCE = new RedundantDatasourceJoinRule();

    RedundantDatasourceJoinRule() {
        // The scan's children are matched as FederatedProject nodes, with anything below them.
        super(operand(SearchScan.class, null, FEDERATED_SCAN_PREDICATE, unordered(operand(FederatedProject.class, any()))), RedundantDatasourceJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        SearchScan tableScan = call.rel(0);

        List<RelNode> projects = call.getChildRels(tableScan);
        List<RelNode> newInputs = new ArrayList<>();
        for (RelNode relNode : projects) { // each child is a Project {@link FederatedProject} over a join of two scans
            if (!(relNode instanceof FederatedProject)) {
                newInputs.add(relNode);
                continue;
            }
            FederatedProject project = (FederatedProject) relNode;
            // The HepRelVertex casts tie this rule to a HepPlanner. A child that is not a project
            // over a join of two scans is kept as it is.
            RelNode joinInput = ((HepRelVertex) project.getInput()).getCurrentRel();
            if (!(joinInput instanceof Join)) {
                newInputs.add(project);
                continue;
            }
            Join join = (Join) joinInput;
            RelNode leftInput = ((HepRelVertex) join.getLeft()).getCurrentRel();
            RelNode rightInput = ((HepRelVertex) join.getRight()).getCurrentRel();
            if (!(leftInput instanceof SearchScan) || !(rightInput instanceof SearchScan)) {
                newInputs.add(project);
                continue;
            }
            SearchScan leftScan = (SearchScan) leftInput;
            SearchScan rightScan = (SearchScan) rightInput;

            if (leftScan.getTableMetadata() instanceof FederatedSourceInfo && rightScan.getTableMetadata() instanceof FederatedSourceInfo) {
                //TODO: perhaps extract down to a logical Project
                List<String> leftDatasourceIds = ((FederatedSourceInfo) leftScan.getTableMetadata()).getDatasourceIds();
                List<String> rightDatasourceIds = ((FederatedSourceInfo) rightScan.getTableMetadata()).getDatasourceIds();
                // List equality is order-sensitive, so [a, b] and [b, a] count as different
                // datasources and the project is kept.
                if (leftDatasourceIds.equals(rightDatasourceIds)) {
                    // same datasources on both sides: keep only the inputs of the right scan
                    if (rightScan.getInputs().size() > 0) {
                        // If the right scan has no inputs, the project is dropped and nothing
                        // replaces it.
                        newInputs.addAll(rightScan.getInputs());
                    }
                } else {
                    // Different datasources: the project stays as an input unchanged.
                    newInputs.add(project);
                }
            } else {
                newInputs.add(project);
            }

        }
        // An unchanged input list registers no transform.
        if(!projects.equals(newInputs)) {// we only care if this changed
            call.transformTo(tableScan.copyWith(tableScan.getTraitSet(), newInputs, tableScan.getCall(), tableScan.getElementType(), tableScan.getRowType(), tableScan.getColumnMappings()));
        }
    }
}
