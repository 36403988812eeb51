/*
 * Registers the monitoring-scoped action type that collects planner cache statistics from nodes,
 * with replies typed as GetCacheResponse.
 */
package io.siren.federate.core.action.planner.cache;

import org.elasticsearch.action.ActionType;

public class GetCacheAction extends ActionType<GetCacheResponse> {

    public static final GetCacheAction INSTANCE = new GetCacheAction();
    public static final String GET_ACTION_NAME = "cluster:monitor/federate/planner/cache/get";

    protected GetCacheAction() {
        super(GET_ACTION_NAME);
    }
}
