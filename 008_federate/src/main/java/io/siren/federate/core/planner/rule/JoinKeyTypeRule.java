/*
 * Passes the first field of each join input, together with the join condition, to
 * JoinTypeValidator and returns the join unchanged. Any rejection comes from the validator; this
 * rule never modifies the plan.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.join2.JoinTypeValidator;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;

public class JoinKeyTypeRule implements PlanRule {

    @Override
    public boolean matches(PlanNode rel) {
        return rel instanceof LogicalJoin;
    }

    @Override
    public PlanNode apply(PlanNode logicalRel) {
        LogicalJoin join = (LogicalJoin) logicalRel;
        // getFirst throws if an input has no fields, and the condition must be a RexCall for the
        // cast below to succeed.
        RelDataTypeField relDataTypeFieldLeft = join.getLeft().getRowType().getFieldList().getFirst();
        RelDataTypeField relDataTypeFieldRight = join.getRight().getRowType().getFieldList().getFirst();
        JoinTypeValidator.validateJoinFieldTypes(relDataTypeFieldLeft, relDataTypeFieldRight, (RexCall) join.getCondition());
        return logicalRel;
    }

}
