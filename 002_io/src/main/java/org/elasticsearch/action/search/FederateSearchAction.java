package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.common.io.stream.Writeable;

public class FederateSearchAction extends ActionType<SearchResponse> {

    public static final FederateSearchAction INSTANCE = new FederateSearchAction();
    public static final String NAME = "indices:data/read/federate/search";

    private FederateSearchAction() {
        super(NAME);
    }

    @Override
    public Writeable.Reader<SearchResponse> getResponseReader() {
        // Responses are read with the SearchResponse stream constructor.
        return SearchResponse::new;
    }
}
