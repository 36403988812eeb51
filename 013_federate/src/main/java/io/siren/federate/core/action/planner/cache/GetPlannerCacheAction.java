/*
 * Declares the singleton action type for reading planner cache statistics, registered under a
 * monitor action name and answered with a GetCacheResponse.
 */
package io.siren.federate.core.action.planner.cache;

import org.elasticsearch.action.ActionType;

public class GetPlannerCacheAction
        extends ActionType<GetCacheResponse> {

    public static final GetPlannerCacheAction INSTANCE = new GetPlannerCacheAction();
    public static final String NAME = "cluster:monitor/federate/planner/cache/get";

    protected GetPlannerCacheAction() {
        super(NAME);
    }
}
