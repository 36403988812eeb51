/*
 * Registers datasource validation by passing its path and DatasourceValidateAction to the shared
 * validate REST handler, which does the request handling.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.validate.DatasourceValidateAction;
import io.siren.federate.connector.document.ValidateRestHandler;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;

/** REST handler that validates a datasource. */
public class DatasourceValidateHandler extends

        ValidateRestHandler implements DatasourcePaths {

    /**
     * Resolves to "/_siren/connector/datasource/{id}/_validate".
     */
    public static final String VALIDATE_PATH = BASE_PATH + "/{id}/_validate";

    public DatasourceValidateHandler(final Settings settings,
                                     final RestController controller) {
        // ValidateRestHandler takes settings before the path, the reverse of the order used by the
        // other parent handlers here.
        super(settings, VALIDATE_PATH, controller, DatasourceValidateAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_validate_action";
    }
}
