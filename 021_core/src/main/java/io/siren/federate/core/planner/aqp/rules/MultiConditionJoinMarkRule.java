/*
 * Records on each `LogicalJoin` whether its condition is anything other than plain equalities. The
 * condition tree is walked, and the flag is set if any call in it is not `EQUALS`. For example, `a
 * = b` stays false, while `a > b` or `AND(a = b, c = d)` sets true because `>` and `AND` are not
 * `EQUALS`. A condition that contains no call, such as a bare literal, stays false.
 */
package io.siren.federate.core.planner.aqp.rules;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

public class MultiConditionJoinMarkRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        return node instanceof LogicalJoin;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        LogicalJoin join = (LogicalJoin) node;
        // A one-element array is used because the anonymous visitor can only capture effectively
        // final locals, but it still needs to write the result.
        boolean[] isMultiConditionalJoin = { false };
        join.getCondition().accept(new RexVisitorImpl<Void>(true) {
            public Void checkCall(RexCall call) {
                // With `deep` set to true, this visits every operand, and nested calls come back
                // through `visitCall`. The whole tree is therefore still walked; the guard below
                // only stops the flag being set again.
                super.visitCall(call);
                if (!isMultiConditionalJoin[0]) { // short circuit
                    if (!call.isA(SqlKind.EQUALS)) {
                        isMultiConditionalJoin[0] = true;
                    }
                }
                return null;
            }

            @Override
            public Void visitCall(RexCall call) {
                return checkCall(call);
            }
        });
        join.setMultiConditionalJoin(isMultiConditionalJoin[0]);
        return node;
    }
}
