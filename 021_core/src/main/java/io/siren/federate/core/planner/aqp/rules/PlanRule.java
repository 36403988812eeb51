package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;

import org.apache.calcite.rel.RelDistribution;

/**
 * A rule that transforms a {@link FederatedRelNode} (logical plan or
 * a single {@link FederatedRelNode}).
 *
 */
public interface PlanRule {
    /**
     * Checks if the rule matches a certain relational node.
     * @param node a node of the logical plan.
     * @return {@code true} if the rule applies, {@code false} otherwise.
     */
    boolean matches(FederatedRelNode node);

    /**
     * Applies the rule to a logical plan or a single {@link FederatedRelNode}.
     *
     * @param node a node of the logical plan.
     * @return the {@link FederatedRelNode} after applying the rule.
     */
    FederatedRelNode apply(FederatedRelNode node);

    /**
     * Checks if the <code>node</code> is a singleton {@link LogicalExchange}.
     * @param node to match
     * @return {@code true} if this is a LogicalExchange node and
     *   the distribution type is {@link RelDistribution.Type#SINGLETON},
     *   otherwise {@code false}.
     */
    default boolean isSingletonExchange(FederatedRelNode node) {
        // Any node that is not a LogicalExchange returns false. Rules that match on this cast
        // input 0 of the exchange to a scan.
        if (node instanceof LogicalExchange) {
            var distribution = ((LogicalExchange) node)
                    .getDistribution()
                    .getType();
            // Exchanges with any other distribution type, such as hash or broadcast, do not match.
            return (distribution == RelDistribution.Type.SINGLETON);
        }
        return false;
    }
}
