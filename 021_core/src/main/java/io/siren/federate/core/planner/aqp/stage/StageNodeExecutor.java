package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;
import io.siren.federate.core.planner.aqp.join.stage.JoinStageNode;
import io.siren.federate.core.planner.aqp.stage.search.ParentStageNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Execute all the stages of the query.
 * A parent stage is evaluated once all of its children stages complete, until
 * the completion of the root.
 */
public class StageNodeExecutor implements StageVisitor {
    private final StageNode rootNode;
    private final StageEvaluatorFactory evaluatorFactory;
    private final ExecutorService executorService;
    /**
     * Futures of visited stages awaiting their parent; relies on a parent's after callback running
     * only after all its children's, so their futures sit on top.
     */
    private final Deque<CompletableFuture<StageNode>> pendingFutures;

    /**
     * Creates a new visitor
     * @param rootNode The root of the stage to evaluate
     * @param evaluatorFactory A factory of the {@link StageEvaluator}s of the stages.
     */
    public StageNodeExecutor(StageNode rootNode,
                             StageEvaluatorFactory evaluatorFactory,
                             ExecutorService executorService) {
        this.rootNode = rootNode;
        this.evaluatorFactory = evaluatorFactory;
        this.executorService = executorService;
        this.pendingFutures = new ArrayDeque<>();
    }

    /**
     * Execute the tree
     */
    public CompletableFuture<StageNode> execute() {
        rootNode.accept(this);
        // After the root's callback only its own future remains, since every child future was
        // popped by its parent.
        assert pendingFutures.size() == 1;
        return pendingFutures.pop();
    }

    @Override
    public void afterJoinStage(ParentStageNode stageNode) {
        // The root ParentStageNode is evaluated by the search executor, after all its join stages
        // complete.
        evaluateStage(stageNode, evaluatorFactory::createEvaluator);
    }

    @Override
    public void afterJoinStage(JoinStageNode stageNode) {
        evaluateStage(stageNode, evaluatorFactory::createJoinEvaluator);
    }

    /**
     * Create a new {@link CompletableFuture} of the stage node that waits for
     * - all pending futures of the children
     * - evaluates the stage.
     */
    @SuppressWarnings("rawtypes")
    private void evaluateStage(StageNode stageNode, Supplier<StageEvaluator> evaluatorSupplier) {
        /*
         * Wait for all our children futures to complete.
         * We pop as many children futures as needed and aggregate them.
         */
        CompletableFuture<?>[] children = new CompletableFuture[stageNode.getChildren().size()];
        // Pops exactly one future per child; a stage without children gets an empty array, and
        // allOf of it completes at once.
        for (int i = 0; i < children.length; i++) {
            children[i] = pendingFutures.pop();
        }

        // complete when all children complete, there's no need to inspect the results.
        CompletableFuture<Void> allOfChildren = CompletableFuture.allOf(children);

        // run evaluate for the parent node when all children completes.
        CompletableFuture<TaskNodeResponse> taskNodeFuture =
            allOfChildren.thenComposeAsync((unused) -> evaluatorSupplier.get().evaluate(stageNode), executorService);
        // return the stage node once the evaluation completes.
        CompletableFuture<StageNode> stageNodeFuture = taskNodeFuture.thenApplyAsync((unused) -> stageNode, executorService);
        // Pushed so the parent stage pops it when its own after callback runs.
        pendingFutures.push(stageNodeFuture);
    }
}
