/*
 * Client-side builder that runs an already built encrypt request on the master node through
 * whichever encrypt action it is given.
 */
package io.siren.federate.connector.action.config.encrypt;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builder of an encrypt request, for the encrypt action it is given.
 */
public class EncryptConfigRequestBuilder
    extends MasterNodeOperationRequestBuilder<EncryptConfigDocumentRequest, EncryptConfigDocumentResponse, EncryptConfigRequestBuilder> {

    public EncryptConfigRequestBuilder(ElasticsearchClient client, ActionType<EncryptConfigDocumentResponse> action,
                                       EncryptConfigDocumentRequest request) {
        // The request is passed in complete, because its fields are final and cannot be set
        // through the builder.
        super(client, action, request);
    }
}
