/*
 * Declares the action type, with its name and shared singleton, that clients use to send a
 * sample-ingestion request and get back a SampleIngestionResponse.
 */
package io.siren.federate.connector.action.sample;

import org.elasticsearch.action.ActionType;

public class SampleIngestionAction extends ActionType<SampleIngestionResponse> {

    public static final SampleIngestionAction INSTANCE = new SampleIngestionAction();
    public static final String NAME = "cluster:admin/federate/connector/ingestion/sample";

    private SampleIngestionAction() {
        super(NAME);
    }
}
