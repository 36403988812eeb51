/*
 * Validates every SimpleJoin: when the right input projects _id and the first right join key is
 * _id, the right input must project nothing else, or planning fails with an
 * IllegalArgumentException. Example: a right row type [_id, title] keyed on _id has two fields and
 * throws, while [_id] passes.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.SimpleJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Check that only the _id field of the child of a id join is projected.
 */
public class IdJoinChildRule extends RelOptRule {
    public final static String ID_JOIN_CHILD_MESSAGE = "When the _id field is used as join key on the child side, no other field can be projected";

    public final static IdJoinChildRule INSTANCE = new IdJoinChildRule();

    private IdJoinChildRule() {
        super(operand(SimpleJoin.class, any()),
                IdJoinChildRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        var join = (SimpleJoin)call.rel(0);
        boolean checkProjectFields = join.getRight().getRowType().getFieldNames().stream().anyMatch(field -> "_id".equals(field));
        // Only the first right key is compared, so in a multi-key join a later _id key does not
        // trigger the check.
        if (checkProjectFields && ("_id".equals(join.rightFieldName(0)))) {
            if(join.getRight().getRowType().getFieldCount() != 1) {
                throw new IllegalArgumentException(ID_JOIN_CHILD_MESSAGE);
            }
        }
    }
}
