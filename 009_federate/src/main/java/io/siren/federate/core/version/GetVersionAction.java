package io.siren.federate.core.version;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Client-side handle for the version action, tying request, response and builder types to one
 * action name.
 */
public class GetVersionAction extends Action<VersionRequest, VersionResponse, IndicesVersionRequestBuilder> {

    /**
     * Shared singleton; the private constructor keeps it the only instance.
     */
    public static final GetVersionAction INSTANCE = new GetVersionAction();
    public static final String ACTION_NAME = "indices:admin/version/get";

    private GetVersionAction() {
        super(ACTION_NAME);
    }

    public VersionResponse createResponse() {
        return new VersionResponse();
    }

    public IndicesVersionRequestBuilder createRequestBuilder(ElasticsearchClient client) {
        return new IndicesVersionRequestBuilder(client, this);
    }

    @Override
    public ActionRequestBuilder newRequestBuilder(ElasticsearchClient elasticsearchClient) {
        return this.createRequestBuilder(elasticsearchClient);
    }

    @Override
    public ActionResponse newResponse() {
        return this.createResponse();
    }
}
