/*
 * Declares the federated scroll action type; responses are read with SearchResponse's stream
 * constructor.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.common.io.stream.Writeable;

public class FederateScrollAction extends ActionType<SearchResponse> {

    public static final FederateScrollAction INSTANCE = new FederateScrollAction();
    public static final String NAME = "indices:data/read/federate/scroll";

    private FederateScrollAction() {
        super(NAME);
    }

    public Writeable.Reader<SearchResponse> getResponseReader() {
        return SearchResponse::new;
    }
}
