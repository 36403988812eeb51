/*
 * Defines the single shared action type that gives the run-ingestion request its transport name
 * and ties it to RunIngestionResponse as the result.
 */
package io.siren.federate.connector.action.ingestion.run;

import org.elasticsearch.action.ActionType;

/**
 * Action executing an ingestion.
 */
public class RunIngestionAction extends ActionType<RunIngestionResponse> {

    public static final RunIngestionAction INSTANCE = new RunIngestionAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/run";

    private RunIngestionAction() {
        super(ACTION_NAME);
    }
}
