/*
 * Exposes removal of one datasource addressed by id. It points the generic config-document delete
 * REST handler at the datasource path and at the shared config-document delete action.
 */
package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentAction;
import io.siren.federate.connector.rest.configdocument.DeleteConfigDocumentRestHandler;
import org.elasticsearch.rest.RestController;

public class RestDatasourceDeleteAction extends DeleteConfigDocumentRestHandler implements DatasourcePaths {

    /**
     * Resolves to /_siren/connector/datasource/{id}, where {id} is a path parameter.
     */
    public static final String datasourceDeletePath = datasourcePath.concat("/{id}");

    public RestDatasourceDeleteAction(RestController controller) {
        super(datasourceDeletePath, controller, DeleteConfigDocumentAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_delete_action";
    }
}
