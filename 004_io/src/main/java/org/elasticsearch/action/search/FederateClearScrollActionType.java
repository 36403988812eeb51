/*
 * Defines the action type for clearing federate scrolls, answered with a ClearScrollResponse and
 * registered under ACTION_NAME.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;

public class FederateClearScrollActionType extends ActionType<ClearScrollResponse> {

    /**
     * Single action type for the federate scroll clear.
     */
    public static final FederateClearScrollActionType INSTANCE = new FederateClearScrollActionType();
    public static final String ACTION_NAME = "indices:data/read/federate/scroll/clear";

    /**
     * Private, so INSTANCE is the only instance.
     */
    private FederateClearScrollActionType() {
        super(ACTION_NAME);
    }
}
