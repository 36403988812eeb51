/*
 * Declares the singleton action type for creating a search lock through the connector. INSTANCE
 * and NAME identify it wherever its transport action is registered or invoked.
 */
package io.siren.federate.connector.action.search.lock;

import io.siren.federate.core.action.search.lock.CreateLockResponse;

import org.elasticsearch.action.ActionType;

public class CreateSearchLockAction
        extends ActionType<CreateLockResponse> {

    public static final CreateSearchLockAction INSTANCE = new CreateSearchLockAction();
    public static final String NAME = "indices:data/read/federate/connector/search/lock/create";

    private CreateSearchLockAction() {
        super(NAME);
    }
}
