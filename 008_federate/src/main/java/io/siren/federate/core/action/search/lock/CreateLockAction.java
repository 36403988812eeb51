/*
 * Registers the internal action that creates search locks on shards, pairing its action name with
 * a singleton for local calls and a remote-cluster type that rebuilds CreateLockResponse from the
 * stream.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.RemoteClusterActionType;

/**
 * Internal Action to create the search lock on shards
 */
public class CreateLockAction extends ActionType<CreateLockResponse> {
    public static final CreateLockAction INSTANCE = new CreateLockAction();
    public static final String ACTION_NAME = "indices:data/read/federate/search/lock/create";

    public static final RemoteClusterActionType<CreateLockResponse> REMOTE_INSTANCE =
            new RemoteClusterActionType<>(ACTION_NAME, CreateLockResponse::new);

    private CreateLockAction() {
        super(ACTION_NAME);
    }
}
