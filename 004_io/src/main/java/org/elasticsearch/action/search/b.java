package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;

public class b extends ActionType<ClearScrollResponse> {

    /**
     * Single action type for the federate scroll clear.
     */
    public static final b INSTANCE = new b();
    public static final String ACTION_NAME = "indices:data/read/federate/scroll/clear";

    private b() {
        super(ACTION_NAME);
    }
}
