/*
 * Collapses a Project over a two-input Join into one distributed join task when both inputs are
 * SearchTask nodes and the join is not a JoinRel. Both tasks are set up as hash-join tasks on the
 * planner context's target nodes, and only the right task gets the _id encoding mode. The logical
 * join's class then picks DistributedHashJoin or DistributedNestedJoin. Since transformTo treats
 * the new node as equivalent to rel(0), the Project, the result takes the Project's row type.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.action.task.TaskSettings.IdFieldEncoding;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.logical.HashJoinRel;
import io.siren.federate.core.planner.logical.JoinRel;
import io.siren.federate.core.planner.logical.NestedJoinRel;
import io.siren.federate.core.planner.physical.DistributedHashJoin;
import io.siren.federate.core.planner.physical.DistributedJoin;
import io.siren.federate.core.planner.physical.DistributedNestedJoin;
import io.siren.federate.core.planner.physical.SearchTask;
import io.siren.federate.core.planner.PlannerContext;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public final class DistributedJoinRule extends RelOptRule {

    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    private DistributedJoinRule() {
        super(operand(Project.class,
                operandJ(Join.class, null, (join) -> !(join instanceof JoinRel), some(
                    operand(SearchTask.class, none()),
                    operand(SearchTask.class, none())))),
                DistributedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        Project project = call.rel(0);
        Join logicalJoin = call.rel(1);
        SearchTask left = call.rel(2);
        SearchTask right = call.rel(3);
        // Only the first field of each side is read, so each SearchTask must expose at least one
        // field or this indexing throws.
        String leftFieldName = left.getFields()[0].getFieldName();
        String rightFieldName = right.getFields()[0].getFieldName();
        // Encode or decode when only one side of the join is on the _id field
        IdFieldEncoding leftIdFieldEncoding = IdFieldEncoding.NONE;

        // For example, left "_id" with right "parent_id" gives ENCODE, left "parent_id" with right
        // "_id" gives DECODE, and both or neither on "_id" keeps NONE.
        if ("_id".equals(leftFieldName) && !"_id".equals(rightFieldName)) {
            leftIdFieldEncoding = IdFieldEncoding.ENCODE;
        } else if (!"_id".equals(leftFieldName) && "_id".equals(rightFieldName)) {
            leftIdFieldEncoding = IdFieldEncoding.DECODE;
        }

        // Calcite's Context.unwrap returns null when no PlannerContext was supplied, so the
        // planner must be built with one or the next line fails.
        PlannerContext plannerContext = call.getPlanner().getContext().unwrap(PlannerContext.class);
        String[] targetNodes = plannerContext.targetNodes;

        left.setTaskSettings(new TaskSettings()
                .setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN)
                .setNodeIds(targetNodes));
        // Despite its name, the encoding computed from the left field goes only on the right task;
        // the left task keeps the default.
        right.setTaskSettings(new TaskSettings()
                .setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN)
                .setNodeIds(targetNodes)
                .setIdFieldEncoding(leftIdFieldEncoding));

        final DistributedJoin distributedJoinTask;

        // Any join class other than these two ends in an IllegalArgumentException instead of a
        // partial plan.
        if (logicalJoin instanceof HashJoinRel) {
            distributedJoinTask = new DistributedHashJoin(
                logicalJoin.getCluster(),
                logicalJoin.getTraitSet(),
                left,
                right,
                logicalJoin.getCondition(),
                logicalJoin.getJoinType(),
                targetNodes);
        } else if (logicalJoin instanceof NestedJoinRel) {
            distributedJoinTask = new DistributedNestedJoin(
                logicalJoin.getCluster(),
                logicalJoin.getTraitSet(),
                left,
                right,
                logicalJoin.getCondition(),
                logicalJoin.getJoinType(),
                targetNodes);
        } else {
            throw new IllegalArgumentException("Received unknown logical join: " + logicalJoin);
        }

        // transformTo expects the replacement to match the row type of the matched root, which is
        // the Project and not the Join.
        distributedJoinTask.setRowType(project.getRowType());
        call.transformTo(distributedJoinTask);
    }
}
