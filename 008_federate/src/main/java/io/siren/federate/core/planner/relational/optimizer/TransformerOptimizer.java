package io.siren.federate.core.planner.relational.optimizer;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.SearchResponseCache;
import io.siren.federate.core.planner.relational.optimizer.cost.JoinCostDispatcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.ElasticsearchException;

/**
 * A simple exhaustive search planner where an initial expression tree
 * is visited and rule application via the transformer instances is attempted.
 * The visiting logic is delegated to a simple depth-first traversal, applying
 * exhaustively each transformer to each expression.
 *
 * <p>An instance of the planner is going to visit the initial state using a
 * transformer {@link TransformerGraphs.TransformerGraph}</p>
 *
 */
public class TransformerOptimizer {
    // for getting stats calls
    private final PlannerContext esContext;
    private final SearchResponseCache statsCache;

    private final TransformerGraphs.TransformerGraph graniteGraph;
    private final JoinCostDispatcher costEstimators;
    private final Consumer<PlanStatistics> reportConsumer;

    public TransformerOptimizer(final PlannerContext esContext, final TransformerGraphs.TransformerGraph graniteGraph, final Consumer<PlanStatistics> reportConsumer) {
        this.graniteGraph = graniteGraph;
        this.esContext = esContext;
        // Construction fails when no stats cache is available.
        this.statsCache = esContext.getStatsCacheService().getCache().orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));
        this.costEstimators = new JoinCostDispatcher();
        this.reportConsumer = reportConsumer;
    }

    /**
     * Apply transformers to the logical plan to find best physical plan, which
     * is an expression where only physical nodes are found.
     *
     * @param logicalPlan input expression tree
     * @return optimal physical plan
     */
    public RelNode optimize(RelNode logicalPlan) {
        // A new visitor per call keeps the best plan, best cost and statistics from carrying over
        // between optimize calls.
        SearchVisitor visitor = new SearchVisitor(logicalPlan);

        RelNode result = visitor.search(graniteGraph);
        // Statistics are reported only after a successful search; when no plan is found, search
        // throws first and the consumer is never called.
        reportConsumer.accept(visitor.costContext.stats);

        return result;
    }

    /**
     * Depth-first walk of the transformer graph; pendingNodes is a stack whose head is the
     * expression the current node transforms.
     */
    private final class SearchVisitor {
        private final Deque<RelNode> pendingNodes = new ArrayDeque<>();
        private final CostContext costContext;
        private RelNode bestPlan;
        private RelOptCost bestCost;

        SearchVisitor(final RelNode logicalPlan) {
            pendingNodes.add(logicalPlan);
            // Starting at infinite means any finite estimate becomes the first best plan, while an
            // infinite estimate never does, since isLt needs strictly lower.
            bestCost = CostValue.INFINITE;
            costContext = new CostContext(esContext.getClient(), statsCache);
        }

        RelNode search(final TransformerGraphs.TransformerGraph graniteGraph) {
            for (TransformerNode rootNode : graniteGraph.getRootNodes()) {
                visit(rootNode);
            }
            // Reached when no root-to-leaf path applied all its transformers, or when every leaf
            // result cost infinite.
            if (bestPlan == null) {
                throw new PlannerException("Failed to optimize the query tree");
            }
            return bestPlan;
        }

        private void visit(final TransformerNode graniteNode) {
            // The head is the parent's output, or the logical plan at a root; peek leaves it in
            // place so sibling nodes transform the same input.
            final RelNode relNode = pendingNodes.peek();
            // An empty result prunes this node and its whole subtree.
            graniteNode.getTransformer().tryApply(relNode)
                .ifPresent(newRelNode -> {
                    // A leaf completes a path, so its output is a full candidate and is costed
                    // instead of transformed further.
                    if (graniteNode.size() == 0) {
                        considerPlan(newRelNode);
                    }
                    else {
                        // Pushed before the children are visited and popped after, so siblings and
                        // later roots see the parent's input again.
                        pendingNodes.addFirst(newRelNode);
                        for (TransformerNode children : graniteNode.children()) {
                            visit(children);
                        }
                        pendingNodes.pop();
                    }
                });
        }

        private void considerPlan(final RelNode relNode) {
            RelOptCost newCost = costEstimators.estimate(relNode, costContext);
            // Strictly lower only, so on ties the first candidate found is kept.
            if (newCost.isLt(bestCost)) {
                bestPlan = relNode;
                bestCost = newCost;
            }
        }
    }
}
