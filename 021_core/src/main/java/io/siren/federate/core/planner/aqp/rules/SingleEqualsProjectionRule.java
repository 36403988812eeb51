package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

/**
 * A {@link PlanRule} that forbids the projection of fields when the join is not a single equals join.
 *
 */
public final class SingleEqualsProjectionRule implements PlanRule {

    public static final String SINGLE_EQUALS_MESSAGE = "Projections is only available for a single EQUALS operator";

    public static final SingleEqualsProjectionRule INSTANCE = new SingleEqualsProjectionRule();

    @Override
    public boolean matches(FederatedRelNode node) {
        // Matching is the whole check: apply always throws for an inner join with multiple
        // conditions.
        if (node instanceof LogicalJoin join) {
            return join.isInnerJoin() &&
                    join.isMultiConditionalJoin();
        }
        return false;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        // Reached only after matches, so every matched join is rejected.
        throw new IllegalArgumentException(SINGLE_EQUALS_MESSAGE);
    }
}
