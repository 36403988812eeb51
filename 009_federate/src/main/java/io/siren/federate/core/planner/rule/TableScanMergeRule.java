/*
 * Folds same-datasource joins into a datasource table scan: for each project child of the scan
 * that sits on a join of two table scans over equal datasource id lists, the project is dropped
 * and the right scan's inputs are added in its place. Every other child is kept in order, and the
 * scan is copied with the new input list only when that list differs from the old one.
 */
package io.siren.federate.core.planner.rule;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.index.DatasourceIndexTable;
import io.siren.federate.core.planner.rel.ProjectNode;
import io.siren.federate.core.planner.rel.TableScanNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.runtime.PredicateImpl;

/**
 * Rule for joins between datasource table scans.
 */
public class TableScanMergeRule extends RelOptRule {

    /**
     * Restricts the top scan operand to scans whose source table is a DatasourceIndexTable; any
     * ProjectNode child then lets the rule fire.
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

    public static final TableScanMergeRule INSTANCE = new TableScanMergeRule();

    TableScanMergeRule() {
        super(
                RelOptRule.operand(
                        TableScanNode.class,
                        null,
                        SOURCE_SCAN_PREDICATE,
                        RelOptRule.unordered(RelOptRule.operand(ProjectNode.class, RelOptRule.any()))),
                TableScanMergeRule.class.getSimpleName()
        );
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {
        //Implementation notes:
        // Join between scans from the same datasources can be eliminated;
        // we merely collect the inputs of right hand side

        // a datasource scan
        TableScanNode tableScan = relOptRuleCall.rel(0);

        List<RelNode> projects = relOptRuleCall.getChildRels(tableScan);

        List<RelNode> newInputs = new ArrayList<>();
        // Example: children [P1 over a join of scans on [ds1] and [ds1] whose right scan has
        // inputs X and Y, P2 over a join of scans on [ds1] and [ds2], R] give [X, Y, P2, R]; the
        // left scan, the join and its condition don't reach the result.
        for (RelNode relNode : projects) {
            if (!(relNode instanceof ProjectNode)) {
                newInputs.add(relNode);
                continue;
            }
            ProjectNode project = (ProjectNode) relNode;
            // These casts require the HepPlanner, so that inputs are HepRelVertex. A project
            // that does not sit on a Join whose two sides are TableScanNodes is kept as is.
            RelNode joinInput = ((HepRelVertex) project.getInput()).getCurrentRel();
            if (!(joinInput instanceof Join)) {
                newInputs.add(project);
                continue;
            }
            Join join = (Join) joinInput;
            RelNode leftInput = ((HepRelVertex) join.getLeft()).getCurrentRel();
            RelNode rightInput = ((HepRelVertex) join.getRight()).getCurrentRel();
            if (!(leftInput instanceof TableScanNode) || !(rightInput instanceof TableScanNode)) {
                newInputs.add(project);
                continue;
            }
            TableScanNode leftScan = (TableScanNode) leftInput;
            TableScanNode rightScan = (TableScanNode) rightInput;

            if (leftScan.getSourceTable() instanceof DatasourceIndexTable && rightScan.getSourceTable() instanceof DatasourceIndexTable) {
                List<String> leftDatasourceIds = ((DatasourceIndexTable)leftScan.getSourceTable()).getDatasourceIds();
                List<String> rightDatasourceIds = ((DatasourceIndexTable)rightScan.getSourceTable()).getDatasourceIds();
                // List.equals is order sensitive, so ids [a, b] and [b, a] keep the project.
                if (leftDatasourceIds.equals(rightDatasourceIds)) {
                    // A right scan with no inputs makes the project simply disappear from the
                    // list.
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
        // List equality compares element by element, so a pass that dropped nothing registers no
        // copy; the copy keeps the scan's call, traits, element type, row type and column
        // mappings.
        if (!projects.equals(newInputs)) {
            relOptRuleCall.transformTo(
                    tableScan.copyScan(
                            tableScan.getTraitSet(),
                            newInputs,
                            tableScan.getCall(),
                            tableScan.getElementType(),
                            tableScan.getRowType(),
                            tableScan.getColumnMappings()));
        }
    }

}
