/*
 * Names the client action that reads cached point-in-time data from nodes and yields a
 * PitLookupResponse; INSTANCE is its only instance.
 */
package io.siren.federate.core.action.cache.pit;

import org.elasticsearch.action.ActionType;

public class ReadPitCacheAction extends ActionType<PitLookupResponse> {

    public static final ReadPitCacheAction INSTANCE = new ReadPitCacheAction();
    public static final String NAME = "indices:data/read/federate/pit/cache/read";

    private ReadPitCacheAction() {
        super(NAME);
    }
}
