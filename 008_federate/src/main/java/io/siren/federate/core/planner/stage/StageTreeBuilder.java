package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.sql.logical.PlanOperator;
import io.siren.federate.core.planner.sql.logical.PlanVisitor;
import io.siren.federate.core.planner.stage.execution.CompositeStageNode;
import io.siren.federate.core.planner.stage.join.JoinStageNode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;

import org.apache.calcite.rel.RelNode;

/**
 * Builder for {@link StageNode} from a logical plan.
 */
public class StageTreeBuilder implements PlanVisitor {
    // A single instance of StageTreeBuilder must receive only a single plan tree.

    /**
     * new PlanNodes produced by this StageTreeBuilder.
     */
    private final Deque<PlanNode> newRelStack;

    /**
     * Stack of stage nodes used to push the (child) stage nodes met by this StageTreeBuilder.
     */
    private final Deque<StageNode> stageNodeStack;

    /**
     * Stack of the parent stage nodes of the operators being visited.
     */
    private final Deque<StageNode> parentStack;

    public StageTreeBuilder() {
        newRelStack = new ArrayDeque<>();
        stageNodeStack = new ArrayDeque<>();
        parentStack = new ArrayDeque<>();
    }

    /**
     * Build a new {@link StageNode} tree from a {@link PlanNode}.
     * <p>
     * The returned tree {@link StageNode} is the root stage node of the tree.
     */
    public StageNode build(PlanNode logicalRel) {
        // The root composite stage sits at the bottom of both stacks and is popped last by build.
        stageNodeStack.add(new CompositeStageNode());
        parentStack.add(stageNodeStack.peek());
        logicalRel.acceptVisitor(this);
        // Every join stage pushed in enterJoin must be popped again in rebuildScan, leaving only
        // the root.
        assert stageNodeStack.size() == 1;
        StageNode root = stageNodeStack.pop();
        assert newRelStack.size() == 1;
        PlanNode newLogicalRel = newRelStack.pop();
        // the root stage holds the new root plan node
        root.setPlanNode(new PlanNodeHolder(newLogicalRel));
        return root;
    }

    @Override
    public void enter(PlanOperator relNode) {
        // do nothing
    }

    @Override
    public void leave(PlanOperator relNode) {
        // pop the one input from stack
        PlanNode newInput = newRelStack.pop();
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));
        // push down the new relNode in stack
        newRelStack.addFirst(newRelNode);
    }

    @Override
    public void enter(LogicalExchange relNode) {
        // do nothing
    }

    @Override
    public void leave(LogicalExchange relNode) {
        // pop the one input from stack
        PlanNode newInput = newRelStack.pop();
        // Copies the exchange with its rebuilt input and leaves the original node unchanged.
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));
        // push down the new relNode in stack
        newRelStack.addFirst(newRelNode);
    }

    @Override
    public void enter(LogicalJoin relNode) {
        // The join becomes a child of the innermost enclosing join stage, or of the root.
        StageNode parent = Objects.requireNonNull(parentStack.peek());
        var joinStageNode = new JoinStageNode();
        parent.addChild(joinStageNode);
        // The stage waits on this stack until rebuildScan gives it its plan node.
        stageNodeStack.addFirst(joinStageNode);
        parentStack.addFirst(joinStageNode);
    }

    @Override
    public void leave(LogicalJoin relNode) {
        // pop the two inputs from stack
        var newRightInput = newRelStack.pop();
        var newLeftInput = newRelStack.pop();
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Arrays.<RelNode>asList(newLeftInput, newRightInput));
        // push down the new relNode in stack
        newRelStack.addFirst(newRelNode);

        // we now leave the parent stage
        parentStack.pop();
    }

    @Override
    public void enter(LogicalTableFunctionScan relNode) {
        // do nothing
    }

    @Override
    public void leave(LogicalTableFunctionScan relNode) {
        // For each input, pops one pending stage and hands it that input's rebuilt subtree.
        // Pairing holds only if stages and rebuilt inputs were pushed in the same order. A scan
        // with no inputs pops nothing.
        for (int i = 0; i < relNode.getInputs().size(); i++) {
            StageNode currentStage = stageNodeStack.pop();
            currentStage.setPlanNode(new PlanNodeHolder(newRelStack.pop()));
        }
        // The scan is rebuilt without inputs, because its former input subtrees now live in the
        // child stages.
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Collections.emptyList());
        // push down the new relNode in stack
        newRelStack.addFirst(newRelNode);
    }
}
