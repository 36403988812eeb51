/*
 * Defines the single shared action type that gives the validation request for an ingestion
 * configuration its transport name, with ConfigValidateResponse as the result.
 */
package io.siren.federate.connector.action.ingestion.validate;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action used to validate an ingestion configuration.
 */
public class ValidateIngestionAction extends ActionType<ConfigValidateResponse> {

    public static final ValidateIngestionAction INSTANCE = new ValidateIngestionAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/validate";

    private ValidateIngestionAction() {
        super(ACTION_NAME);
    }
}
