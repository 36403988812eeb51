/*
 * Declares the singleton action type for releasing a search lock through the connector. INSTANCE
 * and NAME identify it wherever its transport action is registered or invoked.
 */
package io.siren.federate.connector.action.search.lock;

import io.siren.federate.core.action.search.lock.ReleaseLockResponse;

import org.elasticsearch.action.ActionType;

public class ReleaseSearchLockAction extends ActionType<ReleaseLockResponse> {

    public static final ReleaseSearchLockAction INSTANCE = new ReleaseSearchLockAction();
    public static final String NAME = "indices:data/read/federate/connector/search/lock/release";

    private ReleaseSearchLockAction() {
        super(NAME);
    }
}
