package io.siren.federate.core.action.planner;

import org.elasticsearch.action.ActionType;

/**
 * Runs a planner search: a search request whose query may join indices.
 */
public class PlannerAction extends ActionType<PlannerResponse> {

    public static final PlannerAction INSTANCE = new PlannerAction();
    public static final String NAME = "indices:data/read/federate/planner/search";

    private PlannerAction() {
        super(NAME);
    }
}
