package io.siren.federate.connector.action.ingestion.sample;

import org.elasticsearch.action.ActionType;

/**
 * Action returning a sample of the data of an ingestion.
 */
public class SampleIngestionAction extends ActionType<SampleIngestionResponse> {

    public static final SampleIngestionAction INSTANCE = new SampleIngestionAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/sample";

    /**
     * Private so that INSTANCE is the one instance used to register and call the action.
     */
    private SampleIngestionAction() {
        super(ACTION_NAME);
    }
}
