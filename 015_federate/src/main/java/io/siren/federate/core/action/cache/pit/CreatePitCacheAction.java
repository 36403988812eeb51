/*
 * Names the client action that caches a point-in-time context on shards and yields a
 * CreatePitCacheResponse; INSTANCE is its only instance.
 */
package io.siren.federate.core.action.cache.pit;

import org.elasticsearch.action.ActionType;

public class CreatePitCacheAction extends ActionType<CreatePitCacheResponse> {

    public static final CreatePitCacheAction INSTANCE = new CreatePitCacheAction();
    public static final String NAME = "indices:data/read/federate/pit/cache/create";

    private CreatePitCacheAction() {
        super(NAME);
    }
}
