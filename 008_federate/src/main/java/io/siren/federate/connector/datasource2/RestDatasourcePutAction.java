/*
 * Exposes creating or replacing a datasource by id. The generic config-document put handler gets
 * the datasource path and the put action, and createRequest turns the path id and the raw body
 * into a DatasourcePutRequest.
 */
package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.datasource.put.DatasourcePutAction;
import io.siren.federate.connector.action.datasource.put.DatasourcePutRequest;
import io.siren.federate.connector.rest.configdocument.PutConfigDocumentRestHandler;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.xcontent.XContentType;

public class RestDatasourcePutAction extends PutConfigDocumentRestHandler<DatasourcePutRequest> implements DatasourcePaths {

    public static final String datasourcePutPath = datasourcePath + "/{id}";

    public RestDatasourcePutAction(RestController controller) {
        // The second argument is the same literal as the datasource search segment; how it is used
        // is decided by the base handler.
        super(datasourcePutPath, "_search", controller, DatasourcePutAction.INSTANCE);
    }

    @Override
    protected DatasourcePutRequest createRequest(String id, BytesReference content, XContentType xContentType) {
        return new DatasourcePutRequest(id, content, xContentType);
    }

    @Override
    public String getName() {
        return "datasource_put_action";
    }
}
