/*
 * Registers the transport action name for releasing a search lock and tells the framework to
 * decode each reply with ReleaseSearchLockResponse's stream constructor.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;

import org.elasticsearch.action.ActionType;

public class LockReleaseAction extends ActionType<ReleaseSearchLockResponse> {

    public static final LockReleaseAction INSTANCE = new LockReleaseAction();
    public static final String ACTION_NAME = "indices:data/read/federate/connector/search/lock/release";

    private LockReleaseAction() {
        super(ACTION_NAME, ReleaseSearchLockResponse::new);
    }
}
