/*
 * Exposes fetching one datasource by id. The generic config-document get handler is typed with the
 * datasource response and bound to the datasource get action.
 */
package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.rest.configdocument.GetConfigDocumentRestHandler;
import org.elasticsearch.rest.RestController;

public class RestDatasourceGetAction extends GetConfigDocumentRestHandler<GetDatasourceResponse> implements DatasourcePaths {

    /**
     * Shares /_siren/connector/datasource/{id} with the delete and put handlers, so their base
     * classes' routes decide which HTTP method each one answers.
     */
    public static final String datasourceGetPath = datasourcePath.concat("/{id}");

    public RestDatasourceGetAction(RestController controller) {
        super(datasourceGetPath, controller, GetDatasourceAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_get_action";
    }
}
