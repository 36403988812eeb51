package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;

public class IdJoinKeyRule implements PlanRule {

    public static final String ID_JOIN_KEY_ERROR = "When the _id field is used as join key " +
            "on the child side, no other field can be projected";

    public static final IdJoinKeyRule INSTANCE = new IdJoinKeyRule();

    @Override
    public boolean matches(PlanNode node) {
        // Every inner join is checked. Other join kinds pass untouched.
        return node instanceof LogicalJoin join && join.isInnerJoin();
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var logicalJoin = (LogicalJoin) node;
        checkIdJoinKey(logicalJoin);
        return node;
    }

    /**
     * Throws only when the right join key is _id and the right row type also has a column other
     * than _id. Returns whether such a column is present.
     */
    private static boolean checkIdJoinKey(LogicalJoin join) {
        boolean checkProjectFields = join.getRight().getRowType().getFieldNames().stream()
                .anyMatch(fieldName -> !"_id".equals(fieldName));
        if (checkProjectFields && "_id".equals(join.getRightJoinField())) {
            throw new IllegalArgumentException(ID_JOIN_KEY_ERROR);
        }

        return checkProjectFields;
    }
}
