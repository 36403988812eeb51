/*
 * Runs a stage tree from the leaves up as a chain of futures. run makes the root accept this
 * visitor. Each visit pops the futures of its children, waits for all of them, and then evaluates
 * the stage on the executor, using a StageExecutor for composite stages and a JoinStagePlanner for
 * join stages. It then pushes a future for the stage itself, so the root's future is the only one
 * left at the end. This relies on the tree visiting children before their parent.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.report.TaskNodeResponse;
import io.siren.federate.core.planner.stage.execution.CompositeStageNode;
import io.siren.federate.core.planner.stage.execution.StageExecutor;
import io.siren.federate.core.planner.stage.join.JoinStageNode;
import io.siren.federate.core.planner.stage.join.JoinStagePlanner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class StageTreeExecutor implements StageNodeVisitor {

    private final StageNode root;
    private final PlannerContext esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final ExecutorService executor;
    /**
     * A stack of futures for visited stages that no parent has claimed yet; each stage pops
     * exactly as many futures as it has children.
     */
    private final Deque<CompletableFuture<StageNode>> pendingFutures;

    public StageTreeExecutor(StageNode root, PlannerContext esContext, JobContext jobContext, RequestContext requestContext, ExecutorService executor) {
        this.root = root;
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        this.executor = executor;
        pendingFutures = new ArrayDeque<>();
    }

    public CompletableFuture<StageNode> run() {
        root.accept(this);
        // Once the whole tree is visited, the root's future is the only one left on the stack.
        assert pendingFutures.size() == 1;
        return pendingFutures.pop();
    }

    @Override
    public void visitStage(CompositeStageNode stageNode) {
        evaluateChildren(stageNode, () -> new StageExecutor(esContext, jobContext, requestContext));
    }

    @Override
    public void visitJoinStage(JoinStageNode stageNode) {
        evaluateChildren(stageNode, () -> new JoinStagePlanner(esContext, jobContext, requestContext));
    }

    private void evaluateChildren(StageNode stageNode, Supplier<StageEvaluator> evaluatorSupplier) {
        // Children are popped in reverse push order, which does not matter because allOf waits for
        // every one of them.
        CompletableFuture<StageNode>[] children = new CompletableFuture[stageNode.getChildren().size()];
        for (int i = 0; i < children.length; i++) {
            // pop the children nodes from the stack
            children[i] = pendingFutures.pop();
        }

        // wait for all children to complete their evaluation
        CompletableFuture<Void> allOfChildren = CompletableFuture.allOf(children);
        // A new evaluator is built for each stage, only after all children complete; if a child
        // fails, allOf completes exceptionally, so this stage is not evaluated and the failure
        // reaches the root's future.
        CompletableFuture<TaskNodeResponse> taskNodeFuture =
                allOfChildren.thenComposeAsync(
                        unused -> evaluatorSupplier.get().evaluate(stageNode), executor);

        CompletableFuture<StageNode> stageNodeFuture = taskNodeFuture.thenApplyAsync(unused -> stageNode, executor);
        // register the evaluation task of the parent stage
        pendingFutures.push(stageNodeFuture);
    }
}
