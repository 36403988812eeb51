/*
 * Maps each join's Dewey path to the join stage node built for it, so a join's stage can be found
 * by its position in the plan. registerTreeAsync waits for the stage tree future, then walks the
 * tree on the given executor, where visitJoinStage records each join stage. getStageNode reads the
 * map afterwards and throws if the path was never registered.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.stage.join.JoinStageNode;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Utility class to extract the {@link JoinStageNode} associated with each join from a {@link StageNode}
 */
public class JoinStageRegistry implements StageNodeVisitor {

  /**
   * Concurrent map because registration runs on an executor thread rather than the caller's
   * thread.
   */
  private final Map<DeweyPath, StageNode> stageNodesByPosition;
  private final ExecutorService executor;

  public JoinStageRegistry(ExecutorService executor) {
    this.stageNodesByPosition = new ConcurrentHashMap<>();
    this.executor = executor;
  }

  /**Access the stage node associated with the join at the provided {@link DeweyPath}*/
  public StageNode getStageNode(DeweyPath position) {
    var stageNode = stageNodesByPosition.get(position);
    if (stageNode == null) {
      throw new IllegalArgumentException("No stage associated with join at " + position);
    }
    return stageNode;
  }

  public CompletableFuture<StageNode> registerTreeAsync(CompletableFuture<StageNode> stageNodeTree) {
    return stageNodeTree.thenApplyAsync(stageNode -> {
      // The visitor walk runs only after the tree future completes, and the same node is passed on
      // so callers can chain on it.
      stageNode.accept(this);
      return stageNode;
    }, executor);
  }

  @Override
  public void visitJoinStage(JoinStageNode stageNode) {
    var deweyPath = stageNode.getPlanNodeHolder().getJoinNode().getDeweyPath();
    // put returns the previous value, so a non-null result means two join stages share one Dewey
    // path; the later stage has already replaced the earlier one in the map when the exception is
    // thrown.
    if (stageNodesByPosition.put(deweyPath, stageNode) != null) {
      throw new IllegalArgumentException("A stage node is already associated with the join at " + deweyPath);
    }
  }
}
