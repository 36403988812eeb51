/*
 * For a TableSearchScan with at least one Project-over-BroadcastJoin input, every input is
 * rewritten. Each such Project is replaced by the join's right scan, configured for the join kind.
 * Other inputs are kept as they are. The rule then copies the scan with the new inputs and
 * attaches the joins it collected. Navigation unwraps HepRelVertex at each level, so the rule
 * works only under a HepPlanner.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.logical.BroadcastJoin;
import io.siren.federate.core.planner.logical.IndexJoin;
import io.siren.federate.core.planner.logical.JoinUtils;
import io.siren.federate.core.planner.logical.RoutingJoin;
import io.siren.federate.core.planner.physical.JoinSearchTaskRel;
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
 * Planner rule that matches a {@link TableSearchScan} with a {@link Project} over a {@link BroadcastJoin} input,
 * and replaces that input with the join's right scan, configured with the task settings of the join algorithm.
 */
public final class JoinPushdownRule extends RelOptRule {
    public static final JoinPushdownRule INSTANCE = new JoinPushdownRule();

    private JoinPushdownRule() {
        super(
            operand(TableSearchScan.class,
            unordered(operand(Project.class,
                operand(BroadcastJoin.class, none())))),
            JoinPushdownRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();
        final TableSearchScan tableSearchScan = call.rel(0);
        List<Join> selectJoins = new ArrayList<>();
        boolean isTargetVirtual = false;
        for (RelNode input : tableSearchScan.getInputs()) {
            // Every input is cast to HepRelVertex, which HepPlanner wraps around each input; other
            // planners would make this cast throw ClassCastException.
            HepRelVertex vertex = ((HepRelVertex) input);
            if (vertex.getCurrentRel() instanceof Project) {
                Project project = (Project) vertex.getCurrentRel();
                // Precondition: each Project input sits over a BroadcastJoin whose two sides are
                // TableSearchScans, or these casts throw.
                BroadcastJoin join = (BroadcastJoin) ((HepRelVertex)project.getInput()).getCurrentRel();
                TableSearchScan left = (TableSearchScan) ((HepRelVertex)join.getLeft()).getCurrentRel();
                TableSearchScan right = (TableSearchScan) ((HepRelVertex)join.getRight()).getCurrentRel();

                // collect the join to attach it to the copied scan
                selectJoins.add(join);

                // check if the join is supported
                //noinspection ConstantConditions
                if (!JoinUtils.isSupported(join) && !(join instanceof IndexJoin)) {
                    throw new RuntimeException("Unsupported operator(s)");
                }
                // Recomputed for each Project input, so only the current join's left side decides
                // targetVirtual: true when that side is a JoinSearchTaskRel.
                isTargetVirtual = isVirtualInput((HepRelVertex) join.getLeft());

                // RoutingJoin routes by the scan table's context node ids and shard targets, while
                // IndexJoin and broadcast use its context names as node ids; only the broadcast
                // case carries targetVirtual.
                if (join instanceof RoutingJoin) {
                    right.setTaskSettings(
                            new TaskSettings()
                                    .setAlgoType(JoinQueryBuilder.AlgoType.ROUTING_JOIN)
                                    .setNodeIds(tableSearchScan.getTable().getContextIds().getNodeIds())
                                    .setShardTargets(tableSearchScan.getTable().getContextIds().getShardTargets()));
                } else if (join instanceof IndexJoin) {
                    right.setTaskSettings(
                            new TaskSettings()
                                    .setAlgoType(JoinQueryBuilder.AlgoType.INDEX_JOIN)
                                    .setNodeIds(tableSearchScan.getTable().getContextNames()));
                } else {
                    right.setTaskSettings(
                            new TaskSettings()
                                    .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                                    .setNodeIds(tableSearchScan.getTable().getContextNames())
                                    .setTargetVirtual(isTargetVirtual));
                }

                // The right scan replaces the whole Project/Join subtree as this input, and the
                // left scan is not kept in the input list.
                newInputs.add(right);
            } else {
                newInputs.add(vertex);
            }
        }

        // The copy keeps the original trait set. The joins are set on the copy, although the right
        // scans have already been changed in place above.
        TableSearchScan copy = (TableSearchScan) tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs);
        copy.setJoins(selectJoins);
        call.transformTo(copy);
    }

    private boolean isVirtualInput(HepRelVertex left) {
        return left.getCurrentRel() instanceof JoinSearchTaskRel;
    }
}
