/*
 * Registers the admin-scoped action type that clears the planner caches on cluster nodes, with
 * replies typed as ClearCacheResponse.
 */
package io.siren.federate.core.action.planner.cache;

import org.elasticsearch.action.ActionType;

public class ClearCacheAction extends ActionType<ClearCacheResponse> {


    public static final ClearCacheAction INSTANCE = new ClearCacheAction();
    public static final String CLEAR_ACTION_NAME = "cluster:admin/federate/planner/cache/clear";

    protected ClearCacheAction() {
        super(CLEAR_ACTION_NAME);
    }
}
