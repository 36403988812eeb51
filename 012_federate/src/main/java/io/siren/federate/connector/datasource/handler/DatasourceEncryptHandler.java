/*
 * Registers the encrypt endpoint for one datasource by handing the shared encrypt REST handler its
 * path and DatasourceEncryptAction. The parent class does the request handling.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.encrypt.DatasourceEncryptAction;
import io.siren.federate.connector.document.EncryptRestHandler;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;

public class DatasourceEncryptHandler extends

        EncryptRestHandler implements DatasourcePaths {

    /**
     * Resolves to "/_siren/connector/datasource/{id}/_encrypt", where {id} is the datasource to
     * act on.
     */
    public static final String ENCRYPT_PATH = BASE_PATH + "/{id}/_encrypt";

    public DatasourceEncryptHandler(final Settings settings,
                                    final RestController controller) {
        super(ENCRYPT_PATH, settings, controller, DatasourceEncryptAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_encrypt_action";
    }
}
