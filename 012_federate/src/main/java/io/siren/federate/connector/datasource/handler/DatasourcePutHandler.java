/*
 * Adapts the generic put REST handler to datasources. The createRequest override receives the id,
 * the raw body bytes, the content type and a version, and wraps them in a DatasourcePutRequest for
 * DatasourcePutAction.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.put.DatasourcePutAction;
import io.siren.federate.connector.action.datasource.put.DatasourcePutRequest;
import io.siren.federate.connector.document.PutRestHandler;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.rest.RestController;

/** REST handler for the datasource put path. Puts a datasource. */
public class DatasourcePutHandler extends

        PutRestHandler<DatasourcePutRequest> implements DatasourcePaths {

    public static final String PUT_PATH = BASE_PATH + "/{id}";

    public DatasourcePutHandler(final Settings settings,
                                final RestController controller) {
        // The "_search" string is passed through unchanged to PutRestHandler, alongside PUT_PATH,
        // which resolves to "/_siren/connector/datasource/{id}".
        super(PUT_PATH, "_search", settings, controller, DatasourcePutAction.INSTANCE);
    }

    @Override
    protected DatasourcePutRequest createRequest(final String id, final BytesReference content,
            final XContentType xContentType, final Long version) {
        // Version is a boxed Long, so it may be null; it goes into the request as is, with the
        // body left unparsed.
        return new DatasourcePutRequest(id, content, xContentType, version);
    }

    @Override
    public String getName() {
        return "datasource_put_action";
    }
}
