/*
 * Finds a cheaper rewrite of a relational plan by walking a graph of transformers. Each path from
 * a root to a leaf applies its transformers in order to the input plan, and the plan that reaches
 * a leaf is costed through the plan memo with a context that holds the task stats cache. Once
 * every cost future is done, a reduction on the job's executor picks one plan, records each cost
 * and the choice in the optimizer stats, and passes those stats to the report consumer.
 */
package io.siren.federate.core.planner.aqp.optimizer;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.cache.StatsCache;
import io.siren.federate.core.planner.aqp.optimizer.memo.PlanMemo;
import io.siren.federate.core.support.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.ElasticsearchException;

/**
 * A rule based, cost based query optimizer.
 * 
 */
public class CostBasedOptimizer {
    private final Transformers.TransformerGraph transformerGraph;
    private final PlannerServices esContext;
    private final JobContext jobContext;
    private final boolean debug;
    private final StatsCache.TaskStatsCache statsCache;
    /**
     * One memo serves every search this optimizer runs.
     */
    private final PlanMemo memo;
    private final Consumer<OptimizerStats> reportConsumer;

    public CostBasedOptimizer(PlannerServices esContext, JobContext jobContext, boolean debug,
            Transformers.TransformerGraph transformerGraph, Consumer<OptimizerStats> reportConsumer) {
        this.transformerGraph = transformerGraph;
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.debug = debug;
        // Construction fails when the services provide no task stats cache.
        this.statsCache = esContext.getStatsCacheService().getTaskStatsCache()
                .orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));
        this.memo = new PlanMemo();
        this.reportConsumer = reportConsumer;
    }

    /**
     * Each call gets a fresh search and fresh stats but shares the memo.
     */
    public CompletableFuture<RelNode> optimize(RelNode input) {
        PlanSearch visitor = new PlanSearch(input);
        return visitor.explore(transformerGraph);
    }

    /**
     * Explores the transformer graph and keeps the cheapest plan.
     *
     */
    private final class PlanSearch {
        /**
         * Stack of the plans made along the current path; its head is the input to the next
         * transformer. It starts holding only the input plan.
         */
        private final Deque<RelNode> pendingNodes = new ArrayDeque<>();

        private final OptimizationContext context;

        PlanSearch(RelNode input) {
            pendingNodes.add(input);
            // Built per search, so its stats hold only this optimization's costs.
            this.context = new OptimizationContext(esContext, jobContext, debug, statsCache);
        }

        private CompletableFuture<RelNode> explore(Transformers.TransformerGraph transformerGraph) {
            // One future per plan that reached a leaf; none is joined until all have completed.
            List<CompletableFuture<Pair<RelNode, RelOptCost>>> costFutures = new ArrayList<>();
            for (TransformerNode rootNode : transformerGraph.getRootNodes()) {
                expandNode(costFutures, rootNode);
            }
            // If any cost future fails, allOf fails and no plan is picked. If no plan reached a
            // leaf, allOf completes at once and the reduction returns the starting pair.
            return CompletableFuture.allOf(costFutures.toArray(CompletableFuture[]::new))
                    .thenApplyAsync(aVoid -> {
                        // Starting from infinity lets any finite plan win: INFINITE.isLe of a
                        // finite cost is false, so the reduction moves to the second pair.
                        Pair<RelNode, RelOptCost> unity = new Pair<>(null, SimpleCost.INFINITE);
                        Pair<RelNode, RelOptCost> best = costFutures.stream()
                                .map(CompletableFuture::join)
                                .reduce(unity, (pairOne, pairTwo) -> {
                                    // In this sequential reduction each costed plan is the second
                                    // argument exactly once, so every plan is recorded.
                                    context.stats.recordCost(pairTwo.getFirst()::toString,
                                            pairTwo.getSecond()::toString);
                                    // Costs are only partly ordered: when neither side is at most
                                    // the other, the later plan wins. Example: kept {5 network, 1
                                    // io} against {3, 2}: 5 ≤ 3 fails, so {3, 2} is kept, though
                                    // neither is cheaper in both parts.
                                    return pairOne.getSecond().isLe(pairTwo.getSecond()) ? pairOne : pairTwo;
                                });
                        RelNode bestPlan = best.getFirst();
                        // Null when no plan was produced or every plan cost INFINITE, since
                        // INFINITE.isLe(INFINITE) is true by identity and keeps the starting null
                        // plan.
                        if (bestPlan == null) {
                            throw new PlannerException("Failed to optimize the query tree");
                        }
                        context.stats.recordBest(bestPlan::toString);
                        reportConsumer.accept(context.stats);
                        return bestPlan;
                    }, jobContext.getExecutorService());
        }

        /**
         * Applies the transformer of the node and expands its children depth-first.
         */
        private void expandNode(List<CompletableFuture<Pair<RelNode, RelOptCost>>> costFutures,
                TransformerNode transformerNode) {
            // Peeks without removing, so sibling transformers at one level all transform the same
            // input.
            RelNode relNode = pendingNodes.peek();
            // An empty result prunes this branch along with all its children.
            transformerNode.getTransformer().transform(relNode).ifPresent(newRelNode -> {
                if (transformerNode.size() == 0) {
                    // we have a plan
                    costFutures.add(memo.computeCost(newRelNode, context));
                } else {
                    // expand down the tree
                    pendingNodes.addFirst(newRelNode);
                    for (TransformerNode children : transformerNode.getChildren()) {
                        expandNode(costFutures, children);
                    }
                    // Must pair with addFirst above, so the parent's siblings see the parent's
                    // input again. Example: the stack holds [in], root A pushes a to make [a, in],
                    // child B transforms a, and this pop restores [in].
                    pendingNodes.pop();
                }
            });
        }
    }
}
