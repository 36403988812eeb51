/*
 * Simplifies the children of a DatasourceScan whose index table is a DatasourceIndexTable. A child
 * that is a LogicalProject over a join of two such scans with equal datasource id lists is
 * replaced by the right scan's own inputs, and the project, the join and the left scan are
 * dropped. All other children are kept in their order. The scan is rebuilt with the same query
 * only when the list of children changed.
 */
package io.siren.federate.core.planner.rules.join;

import com.google.common.base.Predicate;

import io.siren.federate.core.planner.rel.DatasourceScan;
import io.siren.federate.core.planner.rel.LogicalProject;
import io.siren.federate.core.planner.schema.DatasourceIndexTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.runtime.PredicateImpl;

/*
 * This rule removes the join sub-tree below a scan when both sides of the join belong
 * to the same datasources. The inputs of the right scan are moved up to the scan instead.
 */
public class SameSourceJoinRule extends RelOptRule {
    /**
     * Matches only scans whose index table is a DatasourceIndexTable and serves as the predicate
     * on the rule's top operand.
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

    public static final SameSourceJoinRule INSTANCE = new SameSourceJoinRule();

    SameSourceJoinRule() {
        // Because the child operand is unordered, the rule fires when at least one child of the
        // scan is a LogicalProject.
        super(operand(DatasourceScan.class, null, DATASOURCE_SCAN,
                unordered(operand(LogicalProject.class, any()))),
                SameSourceJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        DatasourceScan tableScan = call.rel(0);
        List<RelNode> projects = call.getChildRels(tableScan);
        List<RelNode> newInputs = new ArrayList<>();
        for (RelNode relNode : projects) {
            if (!(relNode instanceof LogicalProject)) {
                newInputs.add(relNode);
                continue;
            }
            LogicalProject project = (LogicalProject) relNode;
            // A child that is not a project over a join of two DatasourceScans is kept as it is.
            RelNode joinInput = ((HepRelVertex) project.getInput()).getCurrentRel();
            if (!(joinInput instanceof Join)) {
                newInputs.add(project);
                continue;
            }
            Join join = (Join) joinInput;
            RelNode leftInput = ((HepRelVertex) join.getLeft()).getCurrentRel();
            RelNode rightInput = ((HepRelVertex) join.getRight()).getCurrentRel();
            if (!(leftInput instanceof DatasourceScan) || !(rightInput instanceof DatasourceScan)) {
                newInputs.add(project);
                continue;
            }
            DatasourceScan leftScan = (DatasourceScan) leftInput;
            DatasourceScan rightScan = (DatasourceScan) rightInput;
            if (leftScan.getIndexTable() instanceof DatasourceIndexTable &&
                    rightScan.getIndexTable() instanceof DatasourceIndexTable) {
                List<String> leftDatasourceIds = ((DatasourceIndexTable) leftScan.getIndexTable()).getDatasourceIds();
                List<String> rightDatasourceIds = ((DatasourceIndexTable) rightScan.getIndexTable()).getDatasourceIds();
                // List equality depends on order, so ids [a, b] and [b, a] do not match. For
                // example, a project over Join(scan on [a], scan on [a]) whose right scan has
                // inputs [X] becomes X in the new list. If the right scan has no inputs, the child
                // simply disappears.
                if (leftDatasourceIds.equals(rightDatasourceIds)) {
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
        // Nothing is registered when no child was replaced or removed.
        if (!projects.equals(newInputs)) {
            call.transformTo(tableScan.copyScan(tableScan.getTraitSet(), newInputs,
                    tableScan.getCall(), tableScan.getElementType(),
                    tableScan.getRowType(), tableScan.getColumnMappings()));
        }
    }
}
