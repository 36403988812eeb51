/*
 * Defines the single shared action type that gives ingestion configuration searches their
 * transport name, with IngestionSearchResponse as the result.
 */
package io.siren.federate.connector.action.ingestion.search;

import org.elasticsearch.action.ActionType;

/**
 * Action searching ingestion configurations.
 */
public class SearchIngestionAction extends ActionType<IngestionSearchResponse> {

    public static final SearchIngestionAction INSTANCE = new SearchIngestionAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/search";

    private SearchIngestionAction() {
        super(ACTION_NAME);
    }
}
