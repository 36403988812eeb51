/*
 * Rejects a hash join whose right-hand (child) input uses _id as its first join key while also
 * projecting any other field.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.HashJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Rule to check {@code _id} field projection is restricted for _id as join key in child side.
 */
public class IdChildProjectionRule extends RelOptRule {

  public static final String ID_CHILD_MESSAGE = "When the _id field "+
                                                    "is used as join key on the child side, no other field can be projected";

  public static final IdChildProjectionRule INSTANCE = new IdChildProjectionRule();

  private IdChildProjectionRule() {
    super(operand(HashJoin.class, RelOptRule.any()), IdChildProjectionRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    final HashJoin join = call.rel(0);
    boolean checkProjectFields = join.getRight().getRowType().getFieldNames().stream()
            .anyMatch(fieldName -> "_id".equals(fieldName));
    // The rule fails only when _id is among the right fields, is the first right join key and the
    // right row has more than one field. Example: right fields [_id, name] keyed on _id fail,
    // while right fields [_id] alone pass.
    if (checkProjectFields && "_id".equals(join.getRightFieldName(0))
            && join.getRight().getRowType().getFieldCount() != 1) {
      throw new IllegalArgumentException(ID_CHILD_MESSAGE);

    }
  }

}
