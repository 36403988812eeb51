/*
 * Validates a datasource by id. It binds the inherited validate handler to POST on the datasource
 * path plus /{id}/_validate and to the datasource validate action, so a POST to
 * .../datasource/db1/_validate validates db1 and answers 404 when db1 is invalid.
 */
package io.siren.federate.connector.i.c;

import org.elasticsearch.rest.RestController;

import io.siren.federate.connector.action.datasource.validate.DatasourceValidateAction;
import io.siren.federate.connector.i.b.AbstractValidateRestHandler;

public class DatasourceValidateRestHandler extends AbstractValidateRestHandler implements ConnectorPaths {

    public static final String VALIDATE_PATH = DATASOURCE_PATH + "/{id}/_validate";

    public DatasourceValidateRestHandler(RestController restController) {
        super(VALIDATE_PATH, restController, DatasourceValidateAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_validate_action";
    }
}
