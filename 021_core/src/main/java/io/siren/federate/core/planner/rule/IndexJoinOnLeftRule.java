/*
 * Rejects Elasticsearch joins that JoinUtils.isIndexJoinCandidate accepts when their left input
 * exposes an _index field, unless the join is already an index join or an algo join.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.AbstractEsJoin;
import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.IndexJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Rule that rejects a join with the _index field on its left side, unless it is an index join or an algo join.
 */
public class IndexJoinOnLeftRule extends RelOptRule {

    /**
     * The message text is built from the INDEX_JOIN algorithm type name, so it follows that
     * constant.
     */
    public static final String INDEX_JOIN_MESSAGE = "Join on _index" +
                                                    " " +
                                                    " is only supported for " +
                                                    JoinQueryBuilder.AlgoType.INDEX_JOIN;

    public static final IndexJoinOnLeftRule INSTANCE = new IndexJoinOnLeftRule();

    private IndexJoinOnLeftRule() {
        super(operandJ(AbstractEsJoin.class, null, JoinUtils::isIndexJoinCandidate,
                        any()),
                IndexJoinOnLeftRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {

        AbstractEsJoin join = call.rel(0);

        // Index joins and algo joins are exempt, so the _index check below runs only for the other
        // join kinds that reach this rule.
        if (join instanceof IndexJoin || join instanceof AlgoJoin) {
            return;
        }
        // Only the left input's field names are checked; an _index field on the right side does
        // not raise the error.
        boolean isIndexOnLeft = join.getLeft().getRowType().getFieldNames()
                .stream().anyMatch(fieldName -> "_index".equals(fieldName));

        if (isIndexOnLeft) {
            throw new IllegalArgumentException(INDEX_JOIN_MESSAGE);
        }
    }

}
