/*
 * Simplifies a federated SirenTableScan whose inputs include projects over same-source joins. It
 * walks the scan's inputs through HepRelVertex wrappers. Each SirenProject sitting directly on a
 * Join of two SirenTableScans is checked. When both scans are FederatedSource with equal
 * datasource id sets, that project is dropped and replaced by the right scan's own inputs. Every
 * other input is kept in its original position. A new scan is registered only if the input list
 * changed.
 */
package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.rel.SirenProject;
import io.siren.federate.core.planner.rel.SirenTableScan;
import io.siren.federate.core.planner.source.FederatedSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.runtime.PredicateImpl;

public class SameSourceJoinScanRule extends RelOptRule {

    /**
     * This predicate matches when the scan's source is a FederatedSource.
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

    public final static SameSourceJoinScanRule INSTANCE = new SameSourceJoinScanRule();

    SameSourceJoinScanRule() {
        // The rule fires on a federated scan that has any SirenProject among its inputs.
        super(operand(SirenTableScan.class, null, FEDERATED_SCAN_PREDICATE, unordered(operand(SirenProject.class, any()))),
                SameSourceJoinScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final SirenTableScan tableScan = call.rel(0);
        final List<RelNode> projects = call.getChildRels(tableScan);
        final List<RelNode> newInputs = new ArrayList<>();

        for (RelNode relNode: projects) {
            // Non-project inputs are carried over unchanged, which keeps their order in the new
            // input list.
            if (!(relNode instanceof SirenProject)) {
                newInputs.add(relNode);
                continue;
            }
            final SirenProject project = (SirenProject) relNode;
            // Children are wrapped in HepRelVertex. A child that is not a project directly on a
            // Join of two SirenTableScans is kept as it is.
            final RelNode joinInput = ((HepRelVertex) project.getInput()).getCurrentRel();
            if (!(joinInput instanceof Join)) {
                newInputs.add(project);
                continue;
            }
            final Join join = (Join) joinInput;
            final RelNode leftInput = ((HepRelVertex) join.getLeft()).getCurrentRel();
            final RelNode rightInput = ((HepRelVertex) join.getRight()).getCurrentRel();
            if (!(leftInput instanceof SirenTableScan) || !(rightInput instanceof SirenTableScan)) {
                newInputs.add(project);
                continue;
            }
            final SirenTableScan leftScan = (SirenTableScan) leftInput;
            final SirenTableScan rightScan = (SirenTableScan) rightInput;
            final boolean attachSource = leftScan.getSource() instanceof FederatedSource
                    && rightScan.getSource() instanceof FederatedSource;
            if (attachSource) {
                final Set<String> leftDatasourceIds = ((FederatedSource) leftScan.getSource()).getDatasourceIds();
                final Set<String> rightDatasourceIds = ((FederatedSource) rightScan.getSource()).getDatasourceIds();
                // Example: if both sides use {ds1}, the project is removed, and a right scan with
                // inputs [X] contributes X in its place. A right scan with no inputs makes the
                // entry simply disappear.
                if (leftDatasourceIds.equals(rightDatasourceIds)) {
                    // same datasources on both sides: the project is dropped and the right scan's inputs are kept
                    if (rightScan.getInputs().size() > 0) {
                        newInputs.addAll(rightScan.getInputs());
                    }
                } else {
                    newInputs.add(project);
                }
            } else {
                newInputs.add(project);
            }
        }

        // List equality is element by element. When every input was kept, no copy is registered.
        if (!projects.equals(newInputs)) {
            // The copy keeps the scan's call, row type and column mappings. Only the list of
            // inputs differs.
            call.transformTo(tableScan.copy(tableScan.getTraitSet(), newInputs, tableScan.getCall(),
                    tableScan.getElementType(), tableScan.getRowType(), tableScan.getColumnMappings()));
        }
    }
}
