/*
 * Collapses each Project-over-BroadcastJoin input of a TableSearchScan into that join's right-hand
 * TableSearchScan. The replacement scan is set to broadcast distinct values, tagged with the
 * indices version of the outer scan's table. Other inputs are kept unchanged, and the scan is
 * copied with the new input list and handed back to the planner.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.engine.upload.collector.broadcast.BroadcastCollector;
import io.siren.federate.core.planner.exec.TableSearchScan;
import io.siren.federate.core.planner.logical.BroadcastJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.common.settings.Settings;

public class ProjectBroadcastRule extends RelOptRule {

    public static final ProjectBroadcastRule INSTANCE = new ProjectBroadcastRule();

    ProjectBroadcastRule() {
        super(
                operand(TableSearchScan.class,
                        unordered(operand(Project.class, none()))),
                ProjectBroadcastRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();
        TableSearchScan tableSearchScan = call.rel(0);
        for (RelNode input : tableSearchScan.getInputs()) {
            // The cast assumes a HepPlanner, whose inputs are HepRelVertex wrappers, so the real
            // node is read through getCurrentRel.
            HepRelVertex vertex = (HepRelVertex) input;
            if (vertex.getCurrentRel() instanceof Project) {

                Project project = (Project) vertex.getCurrentRel();
                BroadcastJoin join = (BroadcastJoin) ((HepRelVertex) project.getInput()).getCurrentRel();

                TableSearchScan right = (TableSearchScan) ((HepRelVertex) join.getRight()).getCurrentRel();
                // Only an equality join condition is accepted; any other operator aborts planning
                // with a RuntimeException.
                if (!join.getCondition().isA(SqlKind.EQUALS)) {
                    throw new RuntimeException("Unsupported operator");
                }
                // The indices version comes from the outer scan's table, not from the right scan's
                // own table.
                right.setCollectorSettings(new CollectorSettings()
                        .setCollector(BroadcastCollector.class)
                        .setIndicesVersion(tableSearchScan.getElasticsearchTable().getIndicesVersion())
                        .setSettings(Settings.builder()
                                .put("collector.broadcast.distinct", true)));
                // Example: inputs [Project(BroadcastJoin(L, R)), X] become [R, X]. This drops the
                // Project, the join and its left input L.
                newInputs.add(right);
            } else {
                newInputs.add(vertex);
            }
        }
        call.transformTo(tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs));
    }

}
