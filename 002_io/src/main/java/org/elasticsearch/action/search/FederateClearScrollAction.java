/*
 * Declares the federated clear-scroll action type under a fixed name; its empty response reports
 * no success and zero freed contexts.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;

public class FederateClearScrollAction extends ActionType<ClearScrollResponse> {

    public static final FederateClearScrollAction INSTANCE = new FederateClearScrollAction();
    public static final String NAME =  "indices:data/read/federate/scroll/clear";

    private FederateClearScrollAction() {
        super(NAME);
    }

    public ClearScrollResponse newEmptyResponse() {
        return new ClearScrollResponse(false, 0);
    }

    /**
     * Same as newEmptyResponse: a new unsuccessful response on each call.
     */
    public ClearScrollResponse newResponse() {
        return newEmptyResponse();
    }
}
