/*
 * Matches a DeweyPathNode scan that has a Project over a BroadcastJoin among its inputs, and
 * rewrites every such input into the join's right-hand scan with a shard task set. The algorithm
 * type follows the join subclass: routing, index or broadcast. The target nodes come from the
 * outer scan's table. Other inputs are kept as they are. The collected joins are attached to a
 * copy of the scan, which replaces the original.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.action.task.ShardTaskBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.BroadcastJoin;
import io.siren.federate.core.planner.join.IndexJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.join.RoutingJoin;
import io.siren.federate.core.planner.physical.DeweyPathNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public final class SearchJoinPushRule extends RelOptRule{

    public static final SearchJoinPushRule INSTANCE = new SearchJoinPushRule();
    private SearchJoinPushRule() {
        // unordered lets a single matching input trigger the rule; onMatch then walks all inputs
        // itself, not just the matched one.
        super(operand(DeweyPathNode.class, unordered(operand(Project.class, operand(BroadcastJoin.class, none()))))
                , SearchJoinPushRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();
        DeweyPathNode tableSearchScan = call.rel(0);
        List<Join> selectJoins= new ArrayList<>();
        for (RelNode input : tableSearchScan.getInputs()) {
            // Inputs are HepRelVertex wrappers here, so this rule relies on running under a
            // HepPlanner.
            HepRelVertex vertex = (HepRelVertex) input;
            if(vertex.getCurrentRel() instanceof Project){
                final Project project = (Project) vertex.getCurrentRel();
                // Every Project input is taken to wrap a BroadcastJoin with DeweyPathNode on both
                // sides; anything else fails with ClassCastException.
                final BroadcastJoin join = (BroadcastJoin) ((HepRelVertex) project.getInput()).getCurrentRel();
                DeweyPathNode left = (DeweyPathNode) ((HepRelVertex) join.getLeft()).getCurrentRel();
                DeweyPathNode right = (DeweyPathNode) ((HepRelVertex) join.getRight()).getCurrentRel();
                selectJoins.add(join);
                // IndexJoin is exempt from the support check; any other unsupported join aborts
                // planning.
                if(!JoinUtils.isSupported(join)){
                    if(!(join instanceof IndexJoin)){
                        throw new RuntimeException("Unsupported operator(s)");
                    }
                }
                // The first matching branch wins, and a join that is neither RoutingJoin nor
                // IndexJoin falls through to BROADCAST_JOIN. Routing tasks use the routing field
                // and nodes of the outer scan's table.
                if(join instanceof RoutingJoin){
                    right.setTask(new ShardTaskBuilder().withAlgoType(JoinQueryBuilder.AlgoType.ROUTING_JOIN).withRoutingField(tableSearchScan.getTable()
                            .getRouting()
                            .getRoutingField())
                            .withNodes(tableSearchScan.getTable().getRouting().getNodes()));
                }else if(join instanceof IndexJoin){
                    right.setTask(new ShardTaskBuilder().withAlgoType(JoinQueryBuilder.AlgoType.INDEX_JOIN)
                            .withNodes(tableSearchScan.getTable().getNodes()));
                }else{
                    right.setTask(new ShardTaskBuilder().withAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN).withNodes(tableSearchScan.getTable().getNodes()));
                }
                // Only the join's right scan replaces the Project input; the left scan is not kept
                // among the new inputs.
                newInputs.add(right);
            }else{
                newInputs.add(vertex);
            }
        }
        // The copy keeps the inputs in their original order, and the joins list follows the same
        // order as the inputs that produced it.
        DeweyPathNode copy = (DeweyPathNode) tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs);
        copy.setJoins(selectJoins);
        call.transformTo(copy);
    }

}
