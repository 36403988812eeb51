package io.siren.federate.core.action.planner;

import org.elasticsearch.action.ActionType;

/**
 * Explains the plan of a search request without running it.
 */
public class PlannerActionGroup extends ActionType<ExplainResponse> {

    public static final PlannerActionGroup INSTANCE = new PlannerActionGroup();
    public static final String NAME = "indices:data/read/federate/planner/explain";

    private PlannerActionGroup() {
        super(NAME);
    }
}
