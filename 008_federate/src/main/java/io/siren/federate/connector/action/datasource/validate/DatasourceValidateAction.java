/*
 * Declares the name under which datasource validation is registered and its single shared
 * instance, answered with the shared ConfigValidateResponse.
 */
package io.siren.federate.connector.action.datasource.validate;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;

import org.elasticsearch.action.ActionType;

/**
 * Validates a stored datasource by connecting to it.
 */
public class DatasourceValidateAction extends ActionType<ConfigValidateResponse> {

    public static final String NAME = "cluster:admin/federate/connector/datasource/validate";
    public static final DatasourceValidateAction INSTANCE = new DatasourceValidateAction();

    private DatasourceValidateAction() {
        super(NAME);
    }
}
