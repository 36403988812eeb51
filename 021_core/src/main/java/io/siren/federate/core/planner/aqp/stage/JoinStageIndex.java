package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.aqp.join.stage.JoinStageNode;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * A simple in-memory {@link DeweyPath} to {@link StageNode} index.
 */
public class JoinStageIndex implements StageVisitor {
    /**
     * Concurrent map because afterJoinStage fills it on an executor thread through applyAsync,
     * while lookups may come from other threads.
     */
    private final Map<DeweyPath, StageNode> stagesByJoin;
    private final ExecutorService executor;

    public JoinStageIndex(ExecutorService executorService) {
        this.stagesByJoin = new ConcurrentHashMap<>();
        this.executor = executorService;
    }

    /**
     * Returns the stage that has created the join.
     */
    public StageNode getStageNode(DeweyPath position) {
        StageNode stageNode = stagesByJoin.get(position);
        if (stageNode == null) {
            throw new IllegalArgumentException("No stage associated with join at "+position);
        }
        return stageNode;
    }

    /**
     * Adds an asynchronous transformation to index the root node and propagate
     * it down to the subtree.
     */
    public CompletableFuture<StageNode> applyAsync(CompletableFuture<StageNode> stageNodeTree) {
        // Indexing runs only once the tree future completes normally; if it fails, indexing is
        // skipped and the same failure is returned.
        return stageNodeTree.thenApplyAsync(stageNode -> {
            stageNode.accept(this);
            return stageNode;
        }, executor);
    }

    @Override
    public void afterJoinStage(JoinStageNode stageNode) {
        DeweyPath deweyPath = stageNode.getPlanNode().getChildOperator().getDeweyPath();
        // Keyed by the Dewey path of the join under the stage's exchange; a second stage at the
        // same path throws, so each join maps to exactly one stage.
        if (stagesByJoin.put(deweyPath, stageNode) != null) {
            throw new IllegalArgumentException("A stage node is already associated with the join at "+deweyPath);
        }
    }
}
