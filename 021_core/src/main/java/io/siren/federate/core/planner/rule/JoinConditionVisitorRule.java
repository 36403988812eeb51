/*
 * Walks the condition of each AbstractEsJoin and checks every call in it that references input
 * fields, passing the pair of referenced fields to JoinFieldValidator. The visitor collects field
 * references into a shared list while a call's operands are visited. The call then validates the
 * list and clears it. The rule only validates and registers no new node.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AbstractEsJoin;
import io.siren.federate.core.planner.join.JoinFieldValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;

public class JoinConditionVisitorRule extends RelOptRule {
    public static final JoinConditionVisitorRule INSTANCE = new JoinConditionVisitorRule();

    private JoinConditionVisitorRule() {
        super(
                operand(AbstractEsJoin.class,
                        none()
                ), JoinConditionVisitorRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        AbstractEsJoin join = call.rel(0);

        // A RexInputRef index points into this list, which spans the join's full output row.
        List<RelDataTypeField> relDataTypeFields = join.getRowType().getFieldList();
        RexNode joinCondition = join.getCondition();

        // Passing true makes the visitor descend into nested calls.
        joinCondition.accept(new RexVisitorImpl<Void>(true) {
            final List<RelDataTypeField> operands = new ArrayList<>(2);

            public Void validateCondition(RexCall call) {
                // Operands are visited first, so inner calls validate and clear their own
                // references. In AND(=($0,$3), =($1,$4)), each equality checks its pair, and AND
                // then finds the list empty and returns.
                super.visitCall(call);

                // no reference in call
                if (operands.isEmpty()) {
                    return null;
                }

                // Example: a call referencing three fields, or only one, throws here.
                if (operands.size() != 2) {
                    throw new IllegalStateException("The join conditional rexCall should have 2 operands");
                }

                JoinFieldValidator.validateJoinFields(operands.get(0), operands.get(1), call);
                // Clearing keeps this call's fields from being counted again by the enclosing
                // call.
                operands.clear();
                return null;
            }

            public Void collectField(RexInputRef inputRef) {
                RelDataTypeField type = relDataTypeFields.get(inputRef.getIndex());
                operands.add(type);

                return null;
            }

            @Override
            public Void visitCall(RexCall call) {
                return validateCondition(call);
            }

            @Override
            public Void visitInputRef(RexInputRef ref) {
                return collectField(ref);
            }
        });
    }
}
