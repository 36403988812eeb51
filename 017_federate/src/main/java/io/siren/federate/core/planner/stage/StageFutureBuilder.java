/*
 * Turns a stage tree into a chain of CompletableFutures in which each stage is evaluated only
 * after all of its children have completed. The exit callbacks push one future per node onto
 * futureStack, and a node's exit pops its children's futures, so it relies on children being
 * exited before their parent. Composite nodes are evaluated by a SearchStagePlanner and join nodes
 * by a JoinStagePlanner, each made fresh for its node.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.join.stage.JoinStageNode;
import io.siren.federate.core.planner.join.stage.JoinStagePlanner;
import io.siren.federate.core.planner.stage2.CompositeStageNode;
import io.siren.federate.core.planner.stage2.SearchStagePlanner;
import io.siren.federate.core.planner.job.task.TaskNodeResponse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class StageFutureBuilder implements StageNodeVisitor {

    private final StageNode stageNodeTree;

    private final EsContext esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final ExecutorService executorService;

    private final Deque<CompletableFuture<StageNode>> futureStack;

    public StageFutureBuilder(StageNode stageNodeTree,
                              EsContext esContext,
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

    /**
     * When the walk ends, only the root's future remains. For a root with two leaf children, the
     * leaves push f1 and f2, the root pops both and pushes f3, and f3 is returned.
     */
    public CompletableFuture<StageNode> build() {
        stageNodeTree.accept(this);

        assert futureStack.size() == 1;
        return futureStack.pop();
    }

    @Override
    public void enter(CompositeStageNode stageNode) {
    }

    @Override
    public void exit(CompositeStageNode stageNode) {
        pushStageFuture(stageNode, () -> new SearchStagePlanner(esContext, jobContext, requestContext));
    }

    @Override
    public void enter(JoinStageNode stageNode) {
    }

    @Override
    public void exit(JoinStageNode stageNode) {
        pushStageFuture(stageNode, () -> new JoinStagePlanner(esContext, jobContext, requestContext));
    }

    private void pushStageFuture(StageNode stageNode, Supplier<StageEvaluator> evaluatorSupplier) {
        // Pops exactly one future per child; the array holds them in reverse push order, which
        // allOf does not care about.
        CompletableFuture<StageNode>[] children = new CompletableFuture[stageNode.getChildren().size()];
        for (int i = 0; i < children.length; i++) {
            children[i] = futureStack.pop();
        }

        // With no children, allOf is already complete, so a leaf is evaluated at once on the
        // executor. If any child fails, evaluation is skipped and the failure passes up to the
        // root future.
        CompletableFuture<Void> allOfChildren = CompletableFuture.allOf(children);
        CompletableFuture<TaskNodeResponse> taskNodeFuture = allOfChildren
                .thenComposeAsync(unused -> evaluatorSupplier.get().evaluate(stageNode), executorService);
        CompletableFuture<StageNode> stageNodeFuture = taskNodeFuture
                .thenApplyAsync(unused -> stageNode, executorService);

        futureStack.push(stageNodeFuture);
    }
}
