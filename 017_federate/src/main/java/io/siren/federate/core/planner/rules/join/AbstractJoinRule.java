package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.optimizer.rel.JoinRel;

import org.apache.calcite.rel.RelNode;

/**
 * Abstract join rule that the concrete join implementation rules can extend.
 */
public abstract class AbstractJoinRule extends PlannerRule {

    @Override
    protected boolean hasNoStatistics(RelNode input) {
        // Only a JoinRel with null statistics reports missing statistics. Any other node returns
        // false.
        if (input instanceof JoinRel) {
            return ((JoinRel) input).getStatistics() == null;
        }
        return false;
    }

}
