/*
 * Pushes a broadcast join into the scan that consumes it. For a TableSearchScan with a Project
 * among its inputs, each Project input is taken to sit on a BroadcastJoinFactory whose right side
 * is a TableSearchScan. That right scan replaces the Project as a direct input. The right scan is
 * collected by DataNodeAction on the nodes of the outer scan's table, with distinct broadcast
 * collection. Other inputs pass through unchanged, and the outer scan is copied with the new input
 * list.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.engine.collector.CollectorSettings;
import io.siren.federate.core.planner.elasticsearch.TableSearchScan;
import io.siren.federate.core.planner.logical.BroadcastJoinFactory;
import io.siren.federate.core.tuple.manager.action.datanode.DataNodeAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.common.settings.Settings;

public class JoinBroadcastRule extends RelOptRule {

    public static final JoinBroadcastRule INSTANCE = new JoinBroadcastRule();

    JoinBroadcastRule() {
        super(operand(TableSearchScan.class,
                unordered(
                        operand(Project.class, none()))),
                JoinBroadcastRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();
        TableSearchScan tableSearchScan = call.rel(0);
        for (RelNode input : tableSearchScan.getInputs()) {
            // Inputs are cast to HepRelVertex, so the rule has to run under a HepPlanner, which
            // wraps each input in a vertex. getCurrentRel unwraps the vertex.
            HepRelVertex vertex = (HepRelVertex) input;
            if (vertex.getCurrentRel() instanceof Project) {
                Project project = (Project) vertex.getCurrentRel();
                BroadcastJoinFactory join = (BroadcastJoinFactory) ((HepRelVertex) project.getInput()).getCurrentRel();
                TableSearchScan right = (TableSearchScan) ((HepRelVertex) join.getRight()).getCurrentRel();
                // Only an equality join condition is accepted. Any other condition stops planning
                // with a RuntimeException.
                if (!join.getCondition().isA(SqlKind.EQUALS)) {
                    throw new RuntimeException("Unsupported operator");
                }

                // The right side of the join is collected on the nodes of the scanned table
                right.setCollectorSettings(new CollectorSettings()
                        .action(DataNodeAction.class)
                        .nodes(tableSearchScan.getTable().getNodeIds())
                        .settings(Settings.builder()
                                .put("collector.broadcast.distinct", true))
                );

                // The Project, the join node and the join's left side are dropped from this input,
                // and only the right scan remains.
                newInputs.add(right);
            } else {
                newInputs.add(vertex);
            }
        }
        call.transformTo(tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs));
    }
}
