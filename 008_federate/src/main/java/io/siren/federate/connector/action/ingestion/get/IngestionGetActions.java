package io.siren.federate.connector.action.ingestion.get;

import org.elasticsearch.action.ActionType;

/**
 * Action to get an ingestion from the ElasticSearch index.
 */
public class IngestionGetActions extends ActionType<IngestionGetResponse> {

    public static final String NAME = "cluster:admin/federate/connector/ingestion/get";
    public static final IngestionGetActions INSTANCE = new IngestionGetActions();

    private IngestionGetActions() {
        super(NAME);
    }
}
