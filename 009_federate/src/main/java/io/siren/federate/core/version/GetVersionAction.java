/*
 * Declares the singleton action type that answers with a VersionResponse and creates request
 * builders bound to it.
 */
package io.siren.federate.core.version;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class GetVersionAction extends ActionType<VersionResponse> {

    public static final GetVersionAction INSTANCE = new GetVersionAction();
    public static final String ACTION_NAME = "indices:admin/version/get";

    /**
     * Private, so INSTANCE is the only instance.
     */
    private GetVersionAction() {
        super(ACTION_NAME);
    }

    public IndicesVersionRequestBuilder createRequestBuilder(ElasticsearchClient client) {
        return new IndicesVersionRequestBuilder(client, this);
    }
}
