/*
 * Folds projected joins into the SearchScan that consumes them, for a SearchScan with at least one
 * Project over a JoinRel among its inputs. Every input is read through HepRelVertex, so the rule
 * works only under a HepPlanner. Each Project input is unwrapped to its JoinRel and that join's
 * right SearchScan. The scan gets index-join or broadcast-join settings plus an _id encoding and
 * takes the Project's place in the new input list. Other inputs are carried over as they are, and
 * a copy of the scan with the new inputs and the gathered joins replaces the original.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.action.task.TaskSettings.IdFieldEncoding;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.logical.IndexJoinRel;
import io.siren.federate.core.planner.logical.JoinRel;
import io.siren.federate.core.planner.physical.BroadcastSource;
import io.siren.federate.core.planner.physical.SearchScan;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.common.settings.Settings;

public final class ProjectedJoinRule extends RelOptRule {

    public static final ProjectedJoinRule INSTANCE = new ProjectedJoinRule();

    private ProjectedJoinRule() {
        super(operand(SearchScan.class, unordered(
                        operand(Project.class, operand(JoinRel.class, none())))),
                ProjectedJoinRule.class.getSimpleName());
    }

    public void onMatch(final RelOptRuleCall call) {
        // Inputs are appended in the original order, so the copy keeps input positions.
        List<RelNode> newInputs = new ArrayList<>();
        SearchScan tableSearchScan = (SearchScan) call.rel(0);
        List<Join> selectJoins = new ArrayList<>();
        boolean isTargetVirtual = false;

        // Each Project input is assumed to wrap a JoinRel whose right side is a SearchScan; any
        // other shape fails with a ClassCastException.
        for (RelNode input : tableSearchScan.getInputs()) {
            HepRelVertex vertex = (HepRelVertex) input;

            if (vertex.getCurrentRel() instanceof Project) {
                Project project = (Project) vertex.getCurrentRel();
                JoinRel join = (JoinRel) ((HepRelVertex) project.getInput()).getCurrentRel();
                SearchScan right = (SearchScan) ((HepRelVertex) join.getRight()).getCurrentRel();
                selectJoins.add(join);

                // Only equality join conditions are accepted; any other operator aborts the whole
                // rewrite.
                if (!join.getCondition().isA(SqlKind.EQUALS)) {
                    throw new RuntimeException("Unsupported operator");
                }

                // The flag is reassigned for each projected input and is read only by the
                // broadcast branch of the same iteration.
                isTargetVirtual = isBroadcastSource((HepRelVertex) join.getLeft());

                // Encode or decode when only one side of the join is on the _id field
                IdFieldEncoding leftIdFieldEncoding = IdFieldEncoding.NONE;

                // Same rule as in the distributed join: "_id" on exactly one side picks ENCODE or
                // DECODE, otherwise NONE.
                if ("_id".equals(join.getLeftField()) && !"_id".equals(join.getRightField())) {
                    leftIdFieldEncoding = IdFieldEncoding.ENCODE;
                } else if (!"_id".equals(join.getLeftField()) && "_id".equals(join.getRightField())) {
                    leftIdFieldEncoding = IdFieldEncoding.DECODE;
                }

                // Index joins take the consuming scan's table settings unchanged.
                if (join instanceof IndexJoinRel) {
                    right.setTaskSettings(new TaskSettings()
                            .setAlgoType(JoinQueryBuilder.AlgoType.INDEX_JOIN)
                            .setSettings(tableSearchScan.getTable().getSettings())
                            .setIdFieldEncoding(leftIdFieldEncoding));
                } else {
                    // The second settings builder copies the consuming scan's table settings and
                    // adds the broadcast distinct flag on top.
                    right.setTaskSettings(new TaskSettings()
                            .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                            .setSettings(tableSearchScan.getTable().getSettings())
                            .setIdFieldEncoding(leftIdFieldEncoding)
                            .setTargetVirtual(isTargetVirtual)
                            .setSettings(Settings.builder()
                                    .put(tableSearchScan.getTable().getSettings())
                                    .put("collector.broadcast.distinct", true)));
                }

                // The right scan stands in for the Project, so the Project and the join's left
                // side drop out of this input.
                newInputs.add(right);
            } else {
                newInputs.add(vertex);
            }
        }

        // The copy keeps the original traits; only the inputs change.
        SearchScan copy = (SearchScan) tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs);

        // Joins are recorded in the same order as their Project inputs.
        copy.setJoins(selectJoins);

        call.transformTo(copy);
    }

    /**
     * Checks the vertex's current rel, since under a HepPlanner the join's inputs are vertices
     * rather than the nodes themselves.
     */
    private boolean isBroadcastSource(HepRelVertex left) {
        return left.getCurrentRel() instanceof BroadcastSource;
    }
}
