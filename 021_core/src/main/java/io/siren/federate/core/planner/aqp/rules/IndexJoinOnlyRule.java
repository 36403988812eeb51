package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;

/**
 * A {@link PlanRule} that allows a {@code Join on _index field}
 *   only when the algorithm requested is an index join.
 *
 */
public class IndexJoinOnlyRule implements PlanRule {

    public static final String INDEX_JOIN_MESSAGE = "Join on _index " +
            " is only supported for " + JoinQueryBuilder.AlgoType.INDEX_JOIN;

    @Override
    public boolean matches(FederatedRelNode node) {
        // Neither a join with no algorithm (null) nor an index join matches; only an explicit
        // other algorithm is checked.
        return node instanceof LogicalJoin join &&
                (join.getAlgoType() != JoinQueryBuilder.AlgoType.INDEX_JOIN && join.getAlgoType() != null);
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        LogicalJoin logicalJoin = (LogicalJoin) node;
        checkIndexJoinOnly(logicalJoin);
        return node;
    }

    /**
     * @throws IllegalArgumentException if a join on indexes is requested
     *   but a {@code JoinQueryBuilder.AlgoType.INDEX_JOIN} algorithm was not.
     */
    public static void checkIndexJoinOnly(LogicalJoin logicalJoin) {
        // Only the left input is inspected for an indexed source.
        if (PlanInspector.hasIndexedSource(logicalJoin.getLeft())) {
            throw new IllegalArgumentException(INDEX_JOIN_MESSAGE);
        }
    }

}
