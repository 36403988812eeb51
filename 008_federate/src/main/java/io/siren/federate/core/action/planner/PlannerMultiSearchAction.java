/*
 * Registers the multi planner search action type under its name, answered by a
 * MultiPlannerResponse. The private constructor keeps INSTANCE the sole instance.
 */
package io.siren.federate.core.action.planner;

import org.elasticsearch.action.ActionType;

/**
 * Runs several planner searches in one job.
 */
public class PlannerMultiSearchAction extends ActionType<MultiPlannerResponse> {

    public static final PlannerMultiSearchAction INSTANCE = new PlannerMultiSearchAction();
    public static final String NAME = "indices:data/read/federate/planner/msearch";

    private PlannerMultiSearchAction() {
        super(NAME);
    }
}
