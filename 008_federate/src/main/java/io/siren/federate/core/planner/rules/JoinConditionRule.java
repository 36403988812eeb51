/*
 * Validates each field pair compared in a join condition by walking the condition tree bottom-up.
 * Each input reference appends the matching join output field to a buffer. After a call's operands
 * are visited, the call validates the buffer, if it holds any references, and then clears it.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.join2.JoinTypeValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexVisitorImpl;

/**
 * Verify the condition of a join to make sure that each field pair is a pair of joinable fields.
 */
public class JoinConditionRule extends RelOptRule {

    public static final JoinConditionRule INSTANCE = new JoinConditionRule();

    private JoinConditionRule() {
        super(operand(BaseJoin.class, none()),
                JoinConditionRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {

        BaseJoin join = call.rel(0);
        List<RelDataTypeField> relDataTypeFields = join.getRowType().getFieldList();
        // Deep visiting (true) makes visitCall recurse into operands; for AND(=($0,$3), =($1,$4)),
        // each equality validates its own pair and the AND then finds the buffer already empty.
        join.getCondition().accept(new RexVisitorImpl<Void>(true) {

            final List<RelDataTypeField> operands = new ArrayList<>(2);

            @Override
            public Void visitCall(RexCall call) {
                super.visitCall(call);
                if (!operands.isEmpty()) {
                    // A call holding a single reference, such as =($0, 'x'), leaves one field in
                    // the buffer and fails here.
                    if (operands.size() != 2) {
                        throw new IllegalStateException("The join conditional rexCall should have 2 operands");
                    }
                    JoinTypeValidator.validateJoinFieldTypes(operands.get(0), operands.get(1), call);
                    operands.clear();
                }
                return null;
            }

            @Override
            public Void visitInputRef(RexInputRef inputRef) {
                // Input ref indexes address the join's own output row type, so $3 resolves to the
                // fourth field of the join row.
                RelDataTypeField type = relDataTypeFields.get(inputRef.getIndex());
                operands.add(type);
                return null;
            }
        });
    }
}
