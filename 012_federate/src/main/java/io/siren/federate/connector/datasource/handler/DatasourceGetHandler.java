/*
 * Gives the generic get REST handler, typed on DatasourceGetRequest, its path and
 * DatasourceGetAction, so that the parent can fetch one datasource by its id.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.get.DatasourceGetAction;
import io.siren.federate.connector.action.datasource.get.DatasourceGetRequest;
import io.siren.federate.connector.document.GetRestHandler;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;

/**
 * REST handler for the datasource get path. Gets a datasource by its id.
 */
public class DatasourceGetHandler extends

        GetRestHandler<DatasourceGetRequest> implements DatasourcePaths {

    /**
     * Resolves to "/_siren/connector/datasource/{id}", the exact string the delete and put
     * handlers also pass to their parents.
     */
    public static final String GET_PATH = BASE_PATH + "/{id}";

    public DatasourceGetHandler(final Settings settings,
                                final RestController controller) {
        super(GET_PATH, settings, controller, DatasourceGetAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_get_action";
    }
}
