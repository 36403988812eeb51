/*
 * Fluent builder that starts from a CreateLockRequest with no indices and fills in preference and
 * keep-alive before running through CreateLockAction.INSTANCE; the keep-alive must be set, because
 * validation rejects a request without one.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class CreateLockRequestBuilder extends BroadcastOperationRequestBuilder<CreateLockRequest, CreateLockResponse, CreateLockRequestBuilder> {

    public CreateLockRequestBuilder(ElasticsearchClient client) {
        super(client, CreateLockAction.INSTANCE, new CreateLockRequest());
    }

    public CreateLockRequestBuilder setPreference(String preference) {
        request.setPreference(preference);
        return this;
    }

    public CreateLockRequestBuilder setKeepAlive(TimeValue keepAlive) {
        request.setKeepAlive(keepAlive);
        return this;
    }
}
