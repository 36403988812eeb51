/*
 * Exposes validation of one datasource by id. It binds the generic config-document validate
 * handler to the datasource path and the datasource validate action.
 */
package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.datasource.validate.DatasourceValidateAction;
import io.siren.federate.connector.rest.configdocument.ValidateConfigDocumentRestHandler;
import org.elasticsearch.rest.RestController;

public class RestDatasourceValidateAction extends ValidateConfigDocumentRestHandler implements DatasourcePaths {

    /**
     * Resolves to /_siren/connector/datasource/{id}/_validate.
     */
    public static final String datasourceValidatePath = datasourcePath.concat("/{id}/_validate");

    public RestDatasourceValidateAction(RestController controller) {
        super(datasourceValidatePath, controller, DatasourceValidateAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_validate_action";
    }
}
