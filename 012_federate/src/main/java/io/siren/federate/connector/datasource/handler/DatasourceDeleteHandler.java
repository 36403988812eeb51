/*
 * Wires delete requests for one datasource id into the shared delete REST handler, which runs
 * DeleteDatasourceAction. This class supplies only the route, the action and the handler name.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.common.delete.DeleteDatasourceAction;
import io.siren.federate.connector.document.DeleteRestHandler;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;

/**
 * REST handler for the datasource delete endpoint. Deletes a datasource.
 */
public class DatasourceDeleteHandler extends

        DeleteRestHandler implements DatasourcePaths {

    /**
     * With the shared base this resolves to "/_siren/connector/datasource/{id}", the same string
     * the get and put handlers use. The {id} segment names the datasource to remove.
     */
    public static final String DELETE_PATH = BASE_PATH + "/{id}";

    public DatasourceDeleteHandler(final Settings settings,
                                   final RestController controller) {
        super(DELETE_PATH, settings, controller, DeleteDatasourceAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_delete_action";
    }
}
