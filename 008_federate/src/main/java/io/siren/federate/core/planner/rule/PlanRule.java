package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.PlanNode;

import org.apache.calcite.rel.RelDistribution;

/**
 * Represents a rule to apply to the plan. This enables us to apply rules
 * and do additional verification of the query once the plan was fully built
 * and optimised.
 *
 * This can be used to prevent execution of queries in some conditions
 * or apply specific actions in a step of the planification.
 *
 */
public interface PlanRule {

    /**
     * Returns true or false depending on if the rule should be applied. If it
     * returns {@code true}, then the {@link #apply(PlanNode)} method will be
     * called.
     *
     * @param node the plan node to check
     * @return true or false depending on if the rule should be applied
     */
    boolean matches(PlanNode node);

    /**
     * This method is called if {@link #matches(PlanNode)} returned {@code true}.
     * It is responsible to do additional actions in the plan.
     * @param node the current node we are visiting
     * @return either the same node or a new node that will replace the current node.
     */
    PlanNode apply(PlanNode node);

    /**
     * True only for an exchange with SINGLETON distribution. Any other node, null included, gives
     * false. Rules matching this way take the first input to be a table function scan.
     */
    default boolean isSingleton(PlanNode node) {
        if (node instanceof LogicalExchange) {
            var distribution = ((LogicalExchange) node).getDistribution().getType();
            return distribution == RelDistribution.Type.SINGLETON;
        }
        return false;
    }

}
