/*
 * Checks every left/right join field pair referenced by a `LogicalJoin`. The pairs come from
 * `JoinFieldRef.collect`, and each one is handed to `JoinFieldValidator` together with its call.
 * The join is returned unchanged, so the rule's only effect is what the validator does.
 */
package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector.JoinFieldRef;
import io.siren.federate.core.planner.join.JoinFieldValidator;

import java.util.Set;

public class JoinFieldRefRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        return node instanceof LogicalJoin;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode logicalRel) {
        LogicalJoin join = (LogicalJoin) logicalRel;
        Set<JoinFieldRef> joinRefs = JoinFieldRef.collect(join);
        joinRefs.forEach(joinFieldRefs ->
                JoinFieldValidator.validateJoinFields(joinFieldRefs.getLeftField(), joinFieldRefs.getRightField(), joinFieldRefs.getCall()));
        return logicalRel;
    }

}
