/*
 * Registers the transport action type that is answered with an IngestionSearchResponse, under
 * ACTION_NAME and through its single shared INSTANCE.
 */
package io.siren.federate.connector.search;

import org.elasticsearch.action.ActionType;

public class IngestionSearchAction extends ActionType<IngestionSearchResponse> {

    public static final IngestionSearchAction INSTANCE = new IngestionSearchAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/search";

    private IngestionSearchAction() {
        super(ACTION_NAME);
    }
}
