package io.siren.federate.connector.action.search;

import org.elasticsearch.action.ActionType;

/**
 * Searches a virtual index; the search of the request is run against the datasource of the index.
 */
public class ConnectorSearchAction extends ActionType<VirtualIndexSearchResponse> {

    public static final String NAME = "indices:data/read/federate/connector/search";
    public static final ConnectorSearchAction INSTANCE = new ConnectorSearchAction();

    private ConnectorSearchAction() {
        super(NAME);
    }
}
