/*
 * Declares the name under which ingestion validation is registered, with one shared instance made
 * through the private constructor.
 */
package io.siren.federate.connector.action.ingestion.validate;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action to validate an ingestion. It replies with the shared ConfigValidateResponse.
 */
public class IngestionValidateActions extends ActionType<ConfigValidateResponse> {

    public static final String NAME = "cluster:admin/federate/connector/ingestion/validate";
    public static final IngestionValidateActions INSTANCE = new IngestionValidateActions();

    private IngestionValidateActions() {
        super(NAME);
    }
}
