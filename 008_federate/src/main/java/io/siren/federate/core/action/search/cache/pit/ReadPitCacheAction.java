/*
 * Defines the transport action type, named by NAME, that reads cached pit contexts and answers
 * with a ReadPitCacheResponse through its single INSTANCE.
 */
package io.siren.federate.core.action.search.cache.pit;

import org.elasticsearch.action.ActionType;

public class ReadPitCacheAction extends ActionType<ReadPitCacheResponse> {

    public static final ReadPitCacheAction INSTANCE = new ReadPitCacheAction();
    public static final String NAME = "indices:data/read/federate/pit/cache/read";

    private ReadPitCacheAction() {
        super(NAME);
    }
}
