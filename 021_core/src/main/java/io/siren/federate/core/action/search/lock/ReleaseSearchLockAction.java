/*
 * Declares the singleton action type that binds the release-lock action name to its node-level
 * response type for dispatch.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionType;

public class ReleaseSearchLockAction extends ActionType<ReleaseSearchLockResponse> {

    public static final ReleaseSearchLockAction INSTANCE = new ReleaseSearchLockAction();
    public static final String NAME = "indices:data/read/federate/search/lock/release";

    private ReleaseSearchLockAction() {
        super(NAME);
    }
}
