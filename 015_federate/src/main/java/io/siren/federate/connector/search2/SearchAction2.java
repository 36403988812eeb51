/*
 * Names the connector search transport action. It passes no response reader, so decoding rests on
 * the transport action's readResponse.
 */
package io.siren.federate.connector.search2;

import org.elasticsearch.action.ActionType;

public class SearchAction2 extends ActionType<VirtualIndexSearchResponse> {

    public static final SearchAction2 INSTANCE = new SearchAction2();
    public static final String ACTION_NAME = "indices:data/read/federate/connector/search";

    private SearchAction2() {
        super(ACTION_NAME);
    }
}
