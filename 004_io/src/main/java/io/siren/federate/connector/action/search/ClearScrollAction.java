/*
 * Declares the single action type, keyed by NAME, under which a virtual-index clear-scroll request
 * is sent and answered with a ClearScrollResponse.
 */
package io.siren.federate.connector.action.search;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.search.ClearScrollResponse;

public class ClearScrollAction extends ActionType<ClearScrollResponse> {

    public static final ClearScrollAction INSTANCE = new ClearScrollAction();
    public static final String NAME = "indices:data/read/federate/connector/scroll/clear";

    private ClearScrollAction() {
        super(NAME);
    }
}
