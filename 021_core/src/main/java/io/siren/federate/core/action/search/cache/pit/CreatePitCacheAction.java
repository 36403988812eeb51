/*
 * Defines the single action type for pit cache creation, binding its name to
 * CachePitContextResponse.
 */
package io.siren.federate.core.action.search.cache.pit;

import org.elasticsearch.action.ActionType;

public class CreatePitCacheAction extends ActionType<CachePitContextResponse> {

    public static final CreatePitCacheAction INSTANCE = new CreatePitCacheAction();
    public static final String CREATE_ACTION_NAME = "indices:data/read/federate/pit/cache/create";

    /**
     * Being private, the constructor leaves INSTANCE as the only instance.
     */
    private CreatePitCacheAction() {
        super(CREATE_ACTION_NAME);
    }
}
