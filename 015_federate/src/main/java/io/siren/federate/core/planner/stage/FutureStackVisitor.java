/*
 * Turns a stage tree into one chained future in which each stage is evaluated only after the
 * futures of all its children complete. Once the tree future resolves, the root is visited. Each
 * visited stage pops its children's futures off a shared stack, chains a freshly built evaluator
 * onto them, and pushes its own future back. This relies on every child being visited before its
 * parent, so that after the root is visited exactly one future is left on the stack.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.response.NodeResponse;
import io.siren.federate.core.planner.stage.join.JoinStage;
import io.siren.federate.core.planner.stage.join.JoinStageEvaluator;
import io.siren.federate.core.planner.job.stage.search.ScanStage;
import io.siren.federate.core.planner.job.stage.search.SearchStageExecutor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class FutureStackVisitor implements StageVisitor {
    private final CompletableFuture<StageNode> stageNodeTree;
    private final PlannerContext esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final ExecutorService executorService;
    /**
     * Holds one pending future for each visited stage whose parent has not yet been visited; it is
     * filled and drained while the root is visited.
     */
    private final Deque<CompletableFuture<StageNode>> futureStack;

    public FutureStackVisitor(
            CompletableFuture<StageNode> stageNodeTree,
            PlannerContext esContext,
            JobContext jobContext,
            RequestContext requestContext,
            ExecutorService executorService) {
        this.stageNodeTree = stageNodeTree;
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        this.executorService = executorService;
        this.futureStack = new ArrayDeque<>();
    }

    public CompletableFuture<StageNode> evaluate() {
        // The visit runs on the given executor after the tree future completes, and
        // thenComposeAsync flattens the root's future, so the result completes only when the whole
        // tree has been evaluated.
        return stageNodeTree.thenComposeAsync(
                stageNode -> {
                    stageNode.accept(this);
                    // For a join with two scan children, the scans push two futures and the join
                    // pops both and pushes one, leaving a size of 1.
                    assert futureStack.size() == 1;
                    return futureStack.pop();
                },
                executorService);
    }

    @Override
    public void visitScanChildren(ScanStage stageNode) {
        // Scan stages get a search stage executor and join stages a join evaluator, and both go
        // through the same chaining.
        evaluateStage(stageNode, () -> new SearchStageExecutor(esContext, jobContext, requestContext));
    }

    @Override
    public void visitJoinChildren(JoinStage stageNode) {
        evaluateStage(stageNode, () -> new JoinStageEvaluator(esContext, jobContext, requestContext));
    }

    /**
     * Pops as many futures as the node has children. The stack is LIFO, so they come out in
     * reverse visit order, which allOf does not depend on.
     */
    private void evaluateStage(StageNode stageNode, Supplier<StageEvaluator> evaluatorSupplier) {
        // Wait on all the children
        @SuppressWarnings("unchecked") CompletableFuture<StageNode>[] children = new CompletableFuture[stageNode.getChildren().size()];
        for (int i = 0; i < children.length; i++) {
            children[i] = futureStack.pop();
        }

        CompletableFuture<Void> allOfChildren = CompletableFuture.allOf(children);
        // The evaluator is created inside the callback after every child has finished, so each
        // stage gets a new evaluator and its own profiler; if any child or the evaluation fails,
        // this stage's future fails too.
        CompletableFuture<NodeResponse> taskNodeFuture =
                allOfChildren.thenComposeAsync(
                        unused -> evaluatorSupplier.get().evaluate(stageNode),
                        executorService);
        // The stage's future resolves to the node itself rather than to its response.
        CompletableFuture<StageNode> stageNodeFuture =
                taskNodeFuture.thenApplyAsync(
                        unused -> stageNode,
                        executorService);

        futureStack.push(stageNodeFuture);
    }
}
