/*
 * Walks a stage tree and records each JoinStageNode under the Dewey path of the JoinRel beneath
 * its exchange; composite nodes are skipped. Indexing requires every join stage node to already
 * hold its RelNodeHolder.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.engine.rewrite.DeweyPath;
import io.siren.federate.core.planner.join.stage.JoinStageNode;
import io.siren.federate.core.planner.stage2.CompositeStageNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds an index mapping join relnodes(->their positions) to stage nodes.
 */
public class StageNodeIndex implements StageNodeVisitor {

    private final Map<DeweyPath, StageNode> stageNodesByPosition;

    public StageNodeIndex() {
        stageNodesByPosition = new HashMap<>();
    }

    /**
     * Throws rather than returning null when no join stage was indexed at that position.
     */
    public StageNode getStageNode(DeweyPath position) {
        StageNode stageNode = stageNodesByPosition.get(position);
        if (stageNode == null) {
            throw new IllegalArgumentException("No stage associated with join at " + position);
        }

        return stageNode;
    }

    public void indexTree(StageNode stageNodeTree) {
        stageNodeTree.accept(this);
    }

    @Override
    public void enter(CompositeStageNode stageNode) {
    }

    @Override
    public void exit(CompositeStageNode stageNode) {
    }

    @Override
    public void enter(JoinStageNode stageNode) {
    }

    @Override
    public void exit(JoinStageNode stageNode) {
        DeweyPath deweyPath = stageNode.getRelNodeHolder().getJoinInput().getDeweyPath();
        // put returns the previous entry, so a second stage at the same path throws, by which
        // point the map already holds the newer node.
        if (stageNodesByPosition.put(deweyPath, stageNode) != null) {
            throw new IllegalArgumentException("A stage node is already associated with the join at " + deweyPath);
        }
    }
}
