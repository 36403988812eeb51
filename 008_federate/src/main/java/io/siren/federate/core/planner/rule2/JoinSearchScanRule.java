/*
 * A Calcite rule that rewrites a TableSearchScan which has at least one input that is a Project
 * over a BroadcastJoin. It builds a copy of the scan in which each such Project input is replaced
 * by the join's right scan. That right scan gets task routing chosen by the join's subtype, with
 * node ids read from the outer scan's index table. The joins, collected in input order, are
 * attached to the copy through setJoins. All other inputs pass through unchanged, and each input
 * is reached through a HepRelVertex.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.IndexJoin;
import io.siren.federate.core.planner.join2.MultiIndexJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.TableSearchScan;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

/**
 * Replaces each Project-over-BroadcastJoin input of a {@link TableSearchScan} by the
 * join's right scan and sets the join's task routing on it.
 */
public final class JoinSearchScanRule extends RelOptRule {

    /** Instance. */
    public static final JoinSearchScanRule INSTANCE =
            new JoinSearchScanRule();

    //~ Constructors -----------------------------------------------------------

    private JoinSearchScanRule() {
        // With unordered, the rule fires when any one input matches; the loop in onMatch then
        // handles every input, whether it matches or not.
        super(
                operand(
                        TableSearchScan.class,
                        unordered(operand(Project.class, operand(BroadcastJoin.class, none())))), JoinSearchScanRule.class.getSimpleName());
    }

    //~ Methods ----------------------------------------------------------------

    public void onMatch(RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();

        TableSearchScan tableSearchScan = call.rel(0);
        List<Join> selectJoins = new ArrayList<>();
        boolean isTargetVirtual = false;
        for(RelNode searchScanInput : tableSearchScan.getInputs()) {
            // Each input is a HepRelVertex node of the Hep planner graph, and getCurrentRel
            // returns the relational node it currently holds.
            HepRelVertex hepRelVertex = (HepRelVertex)searchScanInput;
            if(hepRelVertex.getCurrentRel() instanceof Project) {
                final Project project = (Project)hepRelVertex.getCurrentRel();
                // Every Project input is assumed to sit over a BroadcastJoin with a
                // TableSearchScan on each side, and these casts depend on it.
                final BroadcastJoin join = (BroadcastJoin)((HepRelVertex)project.getInput()).getCurrentRel();
                final TableSearchScan left = (TableSearchScan)((HepRelVertex)join.getLeft()).getCurrentRel();
                TableSearchScan right = (TableSearchScan)((HepRelVertex)join.getRight()).getCurrentRel();
                selectJoins.add(join);
                // Only equality joins and IndexJoins are accepted; any other join aborts the whole
                // rewrite with a RuntimeException.
                if(RelValidationUtils.isEqualsJoin(join) || join instanceof IndexJoin) {

                    // Check if target is virtual
                    isTargetVirtual = isPhysicalScan((HepRelVertex) join.getLeft());

                    // Set physical join strategy
                    if(join instanceof MultiIndexJoin) {
                        right.setTaskSettings(new TaskRouting()
                                .setAlgoType(JoinQueryBuilder.AlgoType.ROUTING_JOIN)
                                .setNodeIds(tableSearchScan.getIndexTable().getContextIds().getNodeIds())
                                .setNodeIds(tableSearchScan.getIndexTable().getContextIds().getNodeIds()));
                    }
                    else if(join instanceof IndexJoin) {
                        // The index join and broadcast join branches both use the index table's
                        // lock names as node ids, while the routing join branch uses the context
                        // node ids.
                        right.setTaskSettings(new TaskRouting()
                                .setAlgoType(JoinQueryBuilder.AlgoType.INDEX_JOIN)
                                .setNodeIds(tableSearchScan.getIndexTable().getLockNames()));
                    }
                    else {
                        right.setTaskSettings(new TaskRouting()
                                .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                                .setNodeIds(tableSearchScan.getIndexTable().getLockNames())
                        .setTargetVirtual(isTargetVirtual));
                    }
                }
                else {
                    throw new RuntimeException("Unsupported operator(s)");
                }
                // The right scan, whose routing was just set in place, takes the Project's
                // position, so newInputs keeps the original input count and order.
                newInputs.add(right);
            }
            else {
                newInputs.add(hepRelVertex);
            }
        }
        TableSearchScan copy = (TableSearchScan)tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs);
        // The copy keeps the original trait set, and the joins collected from its inputs are
        // attached to it before it replaces the matched scan.
        copy.setJoins(selectJoins);
        call.transformTo(copy);
    }

    private boolean isPhysicalScan(HepRelVertex left) {
        // A JoinRel is only built for scans over virtual index tables
        return left.getCurrentRel() instanceof JoinRel;
    }
}
