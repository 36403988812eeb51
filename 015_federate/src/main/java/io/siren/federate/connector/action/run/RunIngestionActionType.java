/*
 * Defines the ActionType that names the run-ingestion action. The private constructor keeps
 * INSTANCE as the only object of this type, shared by code that refers to it or to NAME.
 */
package io.siren.federate.connector.action.run;

import org.elasticsearch.action.ActionType;

/**
 * Action that starts an ingestion job.
 */
public class RunIngestionActionType extends ActionType<RunIngestionResponse> {

    public static final String NAME = "cluster:admin/federate/connector/ingestion/run";
    public static final RunIngestionActionType INSTANCE = new RunIngestionActionType();

    private RunIngestionActionType() {
        super(NAME);
    }
}
