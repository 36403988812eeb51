package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

/**
 * A {@link PlanRule} that forbids projections from the child side
 *   when it is joined on the <code>_id</code> field.
 *
 */
public class IdJoinKeyRule implements PlanRule {

    public static final String ID_JOIN_KEY_MESSAGE =
            "When the _id field is used as join key on the child side, no other field can be projected";

    public static final IdJoinKeyRule INSTANCE = new IdJoinKeyRule();

    @Override
    public boolean matches(FederatedRelNode node) {
        // Every inner join matches; whether it fails is decided entirely in checkIdJoinKey.
        return node instanceof LogicalJoin join && join.isInnerJoin();
    }

    /**
     * @throws IllegalArgumentException if the right child source projects the <code>_id</code> field
     *   while <code>_id</code> is the join key.
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        var logicalJoin = (LogicalJoin) node;
        checkIdJoinKey(logicalJoin);
        return node;
    }

    private static boolean checkIdJoinKey(LogicalJoin join) {
        // Throws only when _id is both present in the right row type and the right join key. With
        // any other right key, _id may appear in the right row here.
        boolean checkProjectFields = join.getRight().getRowType().getFieldNames().stream().anyMatch("_id"::equals);
        if (checkProjectFields && "_id".equals(join.getRightKey())) {
            throw new IllegalArgumentException(ID_JOIN_KEY_MESSAGE);
        }
        return checkProjectFields;
    }
}
