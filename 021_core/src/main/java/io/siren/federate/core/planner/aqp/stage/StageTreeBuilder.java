/*
 * Visits a federated relational tree once and uses three stacks: rebuilt nodes, stages still
 * waiting for a plan, and the current parent stage. Each join opens a join stage under the current
 * parent. On the way back up, each operator is copied over its rebuilt inputs. A table function
 * scan then closes one waiting stage per input, giving that stage the rebuilt subtree as its plan,
 * so the tree is cut at each stage boundary. The root parent stage gets whatever remains.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedRelVisitor;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalFederatedProject;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.join.stage.JoinStageNode;
import io.siren.federate.core.planner.aqp.stage.search.ParentStageNode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;

/**
 * Walks the {@link FederatedRelNode}s to build a {@link StageNode} tree,
 * with a root {@link ParentStageNode} and a {@link JoinStageNode} per join,
 * and copies the plan of each stage.
 */
public class StageTreeBuilder implements FederatedRelVisitor {
    private final Deque<FederatedRelNode> newRelStack = new ArrayDeque<>();
    private final Deque<StageNode> stageStack = new ArrayDeque<>();
    private final Deque<StageNode> parentStack = new ArrayDeque<>();

    /**
     * Create a {@link ParentStageNode} and its plan.
     */
    public StageNode buildStageTree(FederatedRelNode logicalRel) {
        // With both stacks empty, add at the tail and peek at the head reach the same element, so
        // the root sits at the bottom of both stacks.
        stageStack.add(new ParentStageNode());
        parentStack.add(stageStack.peek());

        logicalRel.acceptVisitor(this);

        // Each join stage must have been closed by a scan above it, leaving only the root.
        assert stageStack.size() == 1;
        StageNode root = stageStack.pop();
        assert newRelStack.size() == 1;
        FederatedRelNode newLogicalRel = newRelStack.pop();
        root.setPlanNode(new PlanNode(newLogicalRel));
        return root;
    }

    @Override
    public void beforeProject(LogicalFederatedProject relNode) { }

    @Override
    public void afterProject(LogicalFederatedProject relNode) {
        // Pops the rebuilt input, copies this project over it, and pushes the copy in its place.
        FederatedRelNode newInput = newRelStack.pop();
        // replace pop and push
        FederatedRelNode newRelNode = (FederatedRelNode)
            relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));
        newRelStack.addFirst(newRelNode);
    }

    @Override
    public void beforeExchange(LogicalExchange relNode) { }

    @Override
    public void afterExchange(LogicalExchange relNode) {
        FederatedRelNode newInput = newRelStack.pop();
        // replace pop and push
        FederatedRelNode newRelNode = (FederatedRelNode)
            relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));
        newRelStack.addFirst(newRelNode);
    }

    @Override
    public void beforeJoin(LogicalJoin relNode) {
        StageNode parent = Objects.requireNonNull(parentStack.peek());
        JoinStageNode joinStageNode = new JoinStageNode();
        parent.addChild(joinStageNode);
        stageStack.addFirst(joinStageNode);
        parentStack.addFirst(joinStageNode);
    }

    @Override
    public void afterJoin(LogicalJoin relNode) {
        // The inputs were pushed left then right, so the right input is on top and is popped
        // first.
        FederatedRelNode newRightInput = newRelStack.pop();
        FederatedRelNode newLeftInput = newRelStack.pop();
        FederatedRelNode newRelNode = (FederatedRelNode)
            relNode.copy(relNode.getTraitSet(), Arrays.asList(newLeftInput, newRightInput));
        newRelStack.addFirst(newRelNode);
        // This ends the join's role as parent, but its stage stays pending until a scan above
        // takes the subtree as its plan.
        parentStack.pop();
    }

    @Override
    public void beforeTableFunctionScan(FederatedTableFunctionScan relNode) { }

    @Override
    public void afterTableFunctionScan(FederatedTableFunctionScan relNode) {
        // Stages and rebuilt inputs were pushed in the same order, so they pop in pairs. For
        // example, a scan over inputs A and B pops B's stage with B's subtree, then A's stage with
        // A's subtree.
        for (int i = 0; i < relNode.getInputs().size(); i++) {
            stageStack.pop().setPlanNode(new PlanNode(newRelStack.pop()));
        }
        // The copy has no inputs, because those subtrees now belong to their stages' plans.
        FederatedRelNode newRelNode = (FederatedRelNode)
            relNode.copy(relNode.getTraitSet(), Collections.emptyList());
        newRelStack.addFirst(newRelNode);
    }
}
