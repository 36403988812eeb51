/*
 * Registers the internal action that releases search locks, with a singleton for local use and a
 * remote-cluster type that deserializes ReleaseLockResponse, under a name parallel to the create
 * action's.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.RemoteClusterActionType;

/**
 * Internal Action to release the search lock on shards
 */
public class ReleaseLockAction extends ActionType<ReleaseLockResponse> {
    public static final ReleaseLockAction INSTANCE = new ReleaseLockAction();
    public static final String ACTION_NAME = "indices:data/read/federate/search/lock/release";

    public static final RemoteClusterActionType<ReleaseLockResponse> REMOTE_INSTANCE =
            new RemoteClusterActionType<>(ACTION_NAME, ReleaseLockResponse::new);

    private ReleaseLockAction() {
        super(ACTION_NAME);
    }
}
