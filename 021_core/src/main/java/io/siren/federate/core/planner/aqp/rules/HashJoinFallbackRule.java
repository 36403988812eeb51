/*
 * Chooses how each `LogicalJoin` is executed from its output fields. If every output field name
 * passes `ElasticsearchTable.isSupportedField`, the join is marked as a semi-join. Otherwise it is
 * marked as a non-semi-join with the `HASH_JOIN` algorithm. The join is changed in place and
 * returned.
 */
package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.types.ElasticsearchTable;

public class HashJoinFallbackRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        return node instanceof LogicalJoin;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        LogicalJoin join = (LogicalJoin) node;

        // semi-join only when every output field is supported, otherwise fall back to a hash join
        if (join.getRowType().getFieldNames().stream().allMatch(ElasticsearchTable::isSupportedField)) {
            // This branch leaves any algorithm type already set on the join as it is.
            join.setSemiJoin(true);
        } else {
            join.setSemiJoin(false);
            // Overwrites whatever algorithm an earlier rule may have picked.
            join.setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN);
        }

        return node;
    }

}
