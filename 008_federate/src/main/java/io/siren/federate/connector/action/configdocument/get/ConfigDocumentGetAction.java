/*
 * Client-side builder that starts a ConfigDocumentGetRequest with no id and sends it as the given
 * action type, typed by that action's response.
 */
package io.siren.federate.connector.action.configdocument.get;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builds and sends a request for one config document.
 */
public class ConfigDocumentGetAction<Response extends ActionResponse>
        extends ActionRequestBuilder<ConfigDocumentGetRequest, Response> {

    public ConfigDocumentGetAction(ElasticsearchClient client, ActionType<Response> action) {
        // The request starts with a null id, so validate rejects it unless setId or withId is
        // called first.
        super(client, action, new ConfigDocumentGetRequest());
    }

    public ConfigDocumentGetAction<Response> setId(String id) {
        request.setId(id);
        return this;
    }

    public ConfigDocumentGetAction<Response> withId(String id) {
        return setId(id);
    }
}
