/*
 * A Calcite rule that matches a Project directly over a non-broadcast Join whose two inputs are
 * both SearchRel2 leaves, and rewrites them as one physical DistributedJoin. Node ids come from
 * the TargetNodes object found in the planner context. Both inputs are first given hash-join
 * routing over those nodes. The logical join type picks the physical class, and the result takes
 * the Project's row type so that it can replace the Project.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.TargetNodes;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.SimpleJoin;
import io.siren.federate.core.planner.physical.DistributedJoin;
import io.siren.federate.core.planner.physical.LookupJoin;
import io.siren.federate.core.planner.physical.NestedLoopJoin;
import io.siren.federate.core.planner.physical.SearchRel2;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

/**
 * Converts a non-broadcast {@link org.apache.calcite.rel.core.Join} of two
 * {@link SearchRel2} inputs under a {@link Project} to a {@link DistributedJoin}.
 */
public final class HashJoinRule extends RelOptRule {

    /** Instance. */
    public static final HashJoinRule INSTANCE =
            new HashJoinRule();

    //~ Constructors -----------------------------------------------------------

    private HashJoinRule() {
        // The operand tree fixes the call.rel indices used in onMatch: 0 is the Project, 1 the
        // Join, 2 the left SearchRel2 and 3 the right one.
        super(
                operand(
                        Project.class,
                        operandJ(Join.class, null, join -> !(join instanceof BroadcastJoin), some(operand(SearchRel2.class, none()),
                                        operand(SearchRel2.class, none())))), HashJoinRule.class.getSimpleName());
    }

    //~ Methods ----------------------------------------------------------------

    public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final Join logicalJoin = call.rel(1);
        final SearchRel2 left = call.rel(2);
        final SearchRel2 right = call.rel(3);

        // Precondition: the planner context must provide a TargetNodes, because its nodes array is
        // read straight away.
        TargetNodes targetNodes = call.getPlanner().getContext().unwrap(TargetNodes.class);
        String[] nodeIds = targetNodes.nodes;

        // The two inputs are changed in place, and each gets its own TaskRouting object with the
        // same algorithm and node ids.
        left.setTaskSettings(new TaskRouting()
                .setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN)
                .setNodeIds(nodeIds));

        right.setTaskSettings(new TaskRouting()
                .setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN)
                .setNodeIds(nodeIds));

        DistributedJoin distributedJoinTask;
        // Only the logical NestedLoopJoin and SimpleJoin have a physical form; any other join type is
        // rejected.
        if (logicalJoin instanceof io.siren.federate.core.planner.join2.NestedLoopJoin) {
            distributedJoinTask = new LookupJoin(logicalJoin.getCluster(),
                    logicalJoin.getTraitSet(),
                    left,
                    right,
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType(),
                    nodeIds);

        } else if (logicalJoin instanceof SimpleJoin) {
            distributedJoinTask = new NestedLoopJoin(
                    logicalJoin.getCluster(),
                    logicalJoin.getTraitSet(),
                    left,
                    right,
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType(),
                    nodeIds);
        } else {
            throw new IllegalArgumentException("Received unknown logical join: " + logicalJoin);
        }
        // The row type is taken from the Project rather than the Join, because the new node
        // replaces the matched Project and must present the Project's output columns.
        distributedJoinTask.setRowType(project.getRowType());
        call.transformTo(distributedJoinTask);
    }
}
