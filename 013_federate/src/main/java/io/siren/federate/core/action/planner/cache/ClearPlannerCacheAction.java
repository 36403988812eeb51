/*
 * Declares the singleton action type for clearing planner caches, registered under an admin action
 * name and answered with a ClearCacheResponse.
 */
package io.siren.federate.core.action.planner.cache;

import org.elasticsearch.action.ActionType;

public class ClearPlannerCacheAction extends ActionType<ClearCacheResponse> {

    public static final ClearPlannerCacheAction INSTANCE = new ClearPlannerCacheAction();
    public static final String NAME = "cluster:admin/federate/planner/cache/clear";

    protected ClearPlannerCacheAction() {
        super(NAME);
    }
}
