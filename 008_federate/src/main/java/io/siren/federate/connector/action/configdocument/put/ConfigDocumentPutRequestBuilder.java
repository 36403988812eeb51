/*
 * Ties a ready-built put request to its action type so a client can send it, with
 * ConfigDocumentPutAction as the response type.
 */
package io.siren.federate.connector.action.configdocument.put;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class ConfigDocumentPutRequestBuilder<Request extends ConfigDocumentPutRequest<Request>>
        extends ActionRequestBuilder<Request, ConfigDocumentPutAction> {

    public ConfigDocumentPutRequestBuilder(ElasticsearchClient client, ActionType<ConfigDocumentPutAction> action, Request request) {
        super(client, action, request);
    }
}
