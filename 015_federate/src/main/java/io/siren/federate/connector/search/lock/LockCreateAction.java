/*
 * Registers the transport action name for creating a search lock and tells the framework to decode
 * each reply with CreateSearchLockResponse's stream constructor.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;

import org.elasticsearch.action.ActionType;

public class LockCreateAction extends ActionType<CreateSearchLockResponse> {

    public static final LockCreateAction INSTANCE = new LockCreateAction();
    public static final String ACTION_NAME = "indices:data/read/federate/connector/search/lock/create";

    private LockCreateAction() {
        super(ACTION_NAME, CreateSearchLockResponse::new);
    }
}
