/*
 * Picks the cheapest physical plan for a relational plan by walking a graph of plan transformers
 * depth first from each root node. Each transformer node rewrites the plan currently on top of a
 * stack. A node with children pushes its output and visits its children on it. A node with no
 * children hands its output to the cost model. The lowest-cost candidate is kept. The search's
 * ExecutionStats, filled while costing, are passed to the report consumer once a plan is found.
 */
package io.siren.federate.core.planner.job.optimizer;

import io.siren.federate.core.planner.ClusterStatistics;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.StatsCache;
import io.siren.federate.core.planner.job.optimizer.TransformerGraphs.TransformerGraph;
import io.siren.federate.core.planner.job.optimizer.cost.CostModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.ElasticsearchException;

/**
 * Class for finding the best physical plan for a query based on cost.
 */
public class CostBasedOptimizer {

    private final TransformerGraph transformerGraph;
    private final PlannerContext esContext;
    private final ClusterStatistics clusterStatistics;
    private final StatsCache statsCache;
    private final CostModel costModel;
    private final Consumer<ExecutionStats> reportConsumer;

    public CostBasedOptimizer(PlannerContext esContext, TransformerGraph transformerGraph, Consumer<ExecutionStats> reportConsumer) {
        this.transformerGraph = transformerGraph;
        this.esContext = esContext;
        clusterStatistics = new ClusterStatistics(esContext.getClusterService());
        // Construction fails with ElasticsearchException when the stats cache service has no
        // cache, so an optimizer never exists without one.
        statsCache = esContext.getStatsCacheService().getStatsCache().orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));
        costModel = new CostModel();
        this.reportConsumer = reportConsumer;
    }

    public RelNode optimize(final RelNode input){
        PlanSearch visitor = new PlanSearch(input);
        final RelNode bestPlan = visitor.search(transformerGraph);
        // Reached only when search returns a plan; if search throws PlannerException, the consumer
        // is not called.
        reportConsumer.accept(visitor.costContext.stats);
        return bestPlan;
    }

    /**
     * Holds mutable search state (stack, best plan, best cost, stats), so optimize builds a fresh
     * one per call and searches never share counts or results.
     */
    private final class PlanSearch {

        private final Deque<RelNode> pendingNodes = new ArrayDeque<>();
        private final CostContext costContext;
        private RelNode bestPlan;
        private RelOptCost bestCost;

        PlanSearch(RelNode input) {
            pendingNodes.add(input);
            // A candidate replaces the best only when its cost is strictly less than this start
            // value, so if none is, bestPlan stays null and search throws.
            bestCost = PlanCosts.INFINITE;
            costContext = new CostContext(esContext.getClient(), clusterStatistics, statsCache);

        }
        RelNode search(TransformerGraph transformerGraph) {

            for (TransformerNode rootNode : transformerGraph.getRootNodes()) {
                visitNode(rootNode);
            }

            if (bestPlan == null) {
                throw new PlannerException("Failed to optimize the query tree");
            }

            return bestPlan;
        }

        private void visitNode(TransformerNode transformerNode) {
            // peek reads without removing: for a root node this is the input plan, deeper down it
            // is the output of the parent transformer.
            final RelNode relNode = pendingNodes.peek();

            // An empty Optional means the transformer does not apply, and that node's whole
            // subtree is skipped.
            transformerNode.getTransformer().transform(relNode).ifPresent(newRelNode -> {
                if (transformerNode.getArity() == 0) {
                    // Case for TerminalNode
                    considerPlan(newRelNode);
                } else {
                    // Case for StandardNode => produce subplans with children then create plan
                    pendingNodes.addFirst(newRelNode);
                    // The stack top stays the same throughout this loop, so every child transforms
                    // the same parent output.
                    for (TransformerNode children : transformerNode.getChildren()) {
                        visitNode(children);
                    }
                    // Removes what addFirst pushed, restoring the parent's plan as the top for
                    // this node's siblings.
                    pendingNodes.pop();
                }
            });
        }

        private void considerPlan(RelNode relNode) {
            final RelOptCost cost = costModel.cost(relNode, costContext);

            // Strict comparison means that on a tie the plan found first is kept.
            if (cost.isLt(bestCost)) {
                bestPlan = relNode;
                bestCost = cost;
            }

        }
    }

}
