package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;

public class n extends ActionType<SearchResponse> {

    /**
     * Single action type for federate search, answered with a SearchResponse.
     */
    public static final n INSTANCE = new n();
    public static final String ACTION_NAME = "indices:data/read/federate/search";

    private n() {
        super(ACTION_NAME);
    }
}
