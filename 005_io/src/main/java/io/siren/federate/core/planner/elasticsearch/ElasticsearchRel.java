package io.siren.federate.core.planner.elasticsearch;

import java.util.Optional;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequestBuilder;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.plan.node.PlanNode;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

/** Relational expression that uses Elasticsearch calling convention. */
public interface ElasticsearchRel extends RelNode {
    /** Calling convention for relational operations that occur in Elasticsearch. */
    Convention CONVENTION = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

    /**
     * Allows the rel to apply optimizations on the query by rewriting inputs or modifying the query
     * before generating the {@code ActionRequestBuilder who will query the node}.
     */
    default void rewrite(final QueryRewriter rewriter) {
        // By default, recurse over child nodes.
        for (final RelNode input : getInputs()) {
            ((ElasticsearchRel) input).rewrite(rewriter);
        }

        // Inputs are rewritten before this node, so the rewriter sees already rewritten children.
        // Every input must itself be an ElasticsearchRel.
        rewriter.rewriteRel(this);
    }

    /**
     * @return the fields must be returned.
     */
    ProjectField[] getProjectFields();

    /**
     * If this rel is to be cached, creates and returns a {@code CacheableDataId}, otherwise an
     * empty object.
     * @return the optional id.
     */
    default Optional<DataId> getDataOutputId() {
        // Empty means this rel's output is not cached under an id.
        return Optional.empty();
    }

    /**
     * Generates a {@code PlanNode} from this rel.
     * @param implementor - the plan builder instance.
     * @return the node.
     */
    default PlanNode implement(final PlanBuilder implementor) {
        return implementor.planNode(this);
    }

    /**
     * Called with another rel. Implementations shown here do nothing.
     */
    void visit(final ElasticsearchRel rel);

    /**
     * Builds the request that runs this rel on the cluster.
     */
    ActionRequestBuilder createRequestBuilder(PlanBuilder implementor);

    /**
     * Cost used by the planner in place of Calcite's own estimate.
     */
    RelOptCost estimateCost(final RelOptPlanner planner, final StatisticsQuery smq);

    double getNetworkCost(final StatisticsQuery smq);
}
