/*
 * Holds one FederateRel plan in a final field, set at construction and read through getPlan.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.join.data.FederateRel;

public class PlanHolder {

    private final FederateRel plan;

    public PlanHolder(FederateRel plan) {
        this.plan = plan;
    }

    public FederateRel getPlan() {
        return plan;
    }

}
