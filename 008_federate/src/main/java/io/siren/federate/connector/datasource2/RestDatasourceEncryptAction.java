/*
 * Exposes encryption of one stored datasource. It hands the generic config-document encrypt REST
 * handler the datasource path and the datasource-specific encrypt action.
 */
package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.datasource.encrypt.EncryptDatasourceAction;
import io.siren.federate.connector.rest.configdocument.EncryptConfigDocumentRestHandler;
import org.elasticsearch.rest.RestController;

public class RestDatasourceEncryptAction extends EncryptConfigDocumentRestHandler implements DatasourcePaths {

    /**
     * Resolves to /_siren/connector/datasource/{id}/_encrypt.
     */
    public static final String datasourceEncryptPath = datasourcePath.concat("/{id}/_encrypt");

    public RestDatasourceEncryptAction(RestController controller) {
        super(datasourceEncryptPath, controller, EncryptDatasourceAction.INSTANCE);
    }

    @Override
    public String getName() {
        return "datasource_encrypt_action";
    }
}
