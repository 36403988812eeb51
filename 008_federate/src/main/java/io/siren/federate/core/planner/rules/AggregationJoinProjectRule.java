/*
 * Rejects, during Calcite planning, a scan over a named projection over a simple join when
 * RelValidationUtils.hasAggregationInside reports an aggregation on that scan. onMatch only
 * validates and never calls transformTo, so a match either passes silently or aborts planning with
 * a PlannerException.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SimpleJoin;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * This rule aims at denying a query with a join inside an aggregation with a projection
 */
public class AggregationJoinProjectRule extends RelOptRule {
    public final static String AGGREGATION_JOIN_MESSAGE = "Unable to project fields in a join inside an aggregation";

    /**
     * Shared singleton; the constructor is private, so the rule is only available through this
     * instance.
     */
    public final static AggregationJoinProjectRule INSTANCE = new AggregationJoinProjectRule();

    private AggregationJoinProjectRule() {
        super(operand(SirenTableFunctionScan.class,
                        operand(NamedProject.class, operand(SimpleJoin.class, any()))),
                AggregationJoinProjectRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        SirenTableFunctionScan origScan = call.rel(0);

        // Only the outer scan is inspected; the project and join operands serve only to narrow
        // which plans match.
        if (RelValidationUtils.hasAggregationInside(origScan)) {
            throw new PlannerException(AGGREGATION_JOIN_MESSAGE);
        }
    }
}
