/*
 * Marks each join as a semi-join when every output field is a metadata field, keeping its existing
 * algorithm. Otherwise it clears the semi-join flag and forces a hash join.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;

public class HashJoinFallbackRule implements PlanRule {
    @Override
    public boolean matches(PlanNode rel) {
        return rel instanceof LogicalJoin;
    }

    @Override
    public PlanNode apply(PlanNode rel) {
        LogicalJoin join = (LogicalJoin) rel;
        // allMatch is true on an empty field list, so a join with no output fields becomes a
        // semi-join.
        if (join.getRowType().getFieldNames().stream().allMatch(IndexTable::isMetadataField)) {
            join.setSemiJoin(true);
        } else {
            join.setSemiJoin(false);
            join.setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN);
        }

        return rel;
    }
}
