/*
 * Singleton action type naming the federate search action, whose response is a SearchResponse; the
 * private constructor keeps INSTANCE the only instance.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;

public class FederateSearchActionType extends ActionType<SearchResponse> {

    public static final FederateSearchActionType INSTANCE = new FederateSearchActionType();
    public static final String ACTION_NAME = "indices:data/read/federate/search";

    private FederateSearchActionType() {
        super(ACTION_NAME);
    }
}
