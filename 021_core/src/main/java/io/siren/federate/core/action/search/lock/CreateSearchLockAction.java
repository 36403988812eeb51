/*
 * Declares the singleton action type that binds the create-lock action name to its response type,
 * so requests can be dispatched by name.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.ActionType;

public class CreateSearchLockAction extends ActionType<CreateSearchLockResponse> {

    public static final CreateSearchLockAction INSTANCE = new CreateSearchLockAction();
    public static final String NAME = "indices:data/read/federate/search/lock/create";

    private CreateSearchLockAction() {
        super(NAME);
    }
}
