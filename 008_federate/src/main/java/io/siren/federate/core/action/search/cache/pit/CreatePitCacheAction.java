/*
 * Defines the transport action type, registered under NAME, whose calls answer with a
 * CreatePitCacheResponse; INSTANCE is its single handle.
 */
package io.siren.federate.core.action.search.cache.pit;

import org.elasticsearch.action.ActionType;

public class CreatePitCacheAction extends ActionType<CreatePitCacheResponse> {

    public static final CreatePitCacheAction INSTANCE = new CreatePitCacheAction();
    public static final String NAME = "indices:data/read/federate/pit/cache/create";

    private CreatePitCacheAction() {
        super(NAME);
    }
}
