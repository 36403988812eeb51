package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.engine.logical.JoinRel;
import io.siren.federate.core.planner.engine.logical.LogicalExchange;
import io.siren.federate.core.planner.engine.logical.LogicalOtherRel;
import io.siren.federate.core.planner.engine.logical.LogicalRel;
import io.siren.federate.core.planner.engine.logical.LogicalRelVisitor;
import io.siren.federate.core.planner.engine.logical.LogicalScan;
import io.siren.federate.core.planner.join.stage.JoinStageNode;
import io.siren.federate.core.planner.stage2.CompositeStageNode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;

/**
 * Build a stage tree out of the {@link org.apache.calcite.rel.RelNode RelNode}
 * representation of an execution plan.
 */
public class StageTreeBuilder implements LogicalRelVisitor {

    /**
     * Holds rebuilt copies of the visited rels: each exit pops its inputs' copies and pushes its
     * own, so one copy of the whole plan remains at the end.
     */
    private final Deque<LogicalRel> relNodeStack = new ArrayDeque<>();
    /**
     * Holds the stages still waiting for their plan: the default composite at the bottom, plus
     * each JoinStageNode from its entry until the LogicalScan whose input contains it exits.
     */
    private final Deque<StageNode> stageStack = new ArrayDeque<>();
    /**
     * Holds the nearest enclosing join stage, or else the default composite, under which a new
     * join stage is attached.
     */
    private final Deque<StageNode> parentStageStack = new ArrayDeque<>();

    /**
     * The stacks are never cleared, so one builder serves one call. At the end only the default
     * composite remains, and it becomes the root and receives the rebuilt plan, from which every
     * scan input has been cut.
     */
    public StageNode buildStageTree(LogicalRel logicalRel) {
        // We push a default composite stage, that will contain the subtree that has
        // no parent exchange/stage node.
        stageStack.add(new CompositeStageNode());
        parentStageStack.add(stageStack.peek());

        logicalRel.accept(this);

        assert stageStack.size() == 1;
        StageNode root = stageStack.pop();

        assert relNodeStack.size() == 1;
        LogicalRel newLogicalRel = relNodeStack.pop();

        root.setRelNodeHolder(new RelNodeHolder(newLogicalRel));

        return root;
    }

    @Override
    public void enter(LogicalOtherRel relNode) {
    }

    @Override
    public void exit(LogicalOtherRel relNode) {
        LogicalRel[] newInputs = new LogicalRel[relNode.getInputs().size()];
        // Inputs were pushed in order, so the last one is on top: inputs A then B are popped as B
        // into slot 1, then A into slot 0.
        for (int i = newInputs.length - 1; i >= 0; i--) {
            newInputs[i] = relNodeStack.pop();
        }
        LogicalRel newRelNode = (LogicalRel) relNode.copy(relNode.getTraitSet(), Arrays.asList(newInputs));
        relNodeStack.addFirst(newRelNode);
    }

    @Override
    public void enter(LogicalExchange relNode) {
    }

    @Override
    public void exit(LogicalExchange relNode) {
        LogicalRel newInput = relNodeStack.pop();

        LogicalRel newRelNode = (LogicalRel) relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));
        relNodeStack.addFirst(newRelNode);
    }

    @Override
    public void enter(JoinRel relNode) {
        // We add a new stage start node as child of the current stage start node.
        StageNode parent = Objects.requireNonNull(parentStageStack.peek());
        JoinStageNode joinStageNode = new JoinStageNode();
        parent.addChild(joinStageNode);

        // Then we push it as the current stage and as the parent of the stages below.
        stageStack.addFirst(joinStageNode);
        parentStageStack.addFirst(joinStageNode);
    }

    @Override
    public void exit(JoinRel relNode) {
        // The right input was pushed last, so it comes off first.
        LogicalRel newRightInput = relNodeStack.pop();
        LogicalRel newLeftInput = relNodeStack.pop();
        LogicalRel newRelNode = (LogicalRel) relNode.copy(relNode.getTraitSet(), Arrays.asList(newLeftInput, newRightInput));
        relNodeStack.addFirst(newRelNode);

        // The join stage stops being the parent here, so later sibling joins attach to the outer
        // stage. It stays on stageStack until its scan claims it.
        parentStageStack.pop();
    }

    @Override
    public void enter(LogicalScan relNode) {
    }

    @Override
    public void exit(LogicalScan relNode) {
        for (int i = 0; i < relNode.getInputs().size(); i++) {
            // Each input hands its rebuilt subtree, which should be the exchange over a join, to
            // the join stage on top of stageStack.
            stageStack.pop().setRelNodeHolder(new RelNodeHolder(relNodeStack.pop()));
        }

        // The copy has no inputs, so the parent stage's plan ends at this scan.
        LogicalRel newRelNode = (LogicalRel) relNode.copy(relNode.getTraitSet(), Collections.emptyList());
        relNodeStack.addFirst(newRelNode);
    }

}
