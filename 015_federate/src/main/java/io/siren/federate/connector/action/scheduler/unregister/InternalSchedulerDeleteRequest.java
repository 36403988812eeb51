package io.siren.federate.connector.action.scheduler.unregister;

import io.siren.federate.connector.action.scheduler.RequestBuilder;

import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Fluent builder that fills a fresh UnregisterRequest and sends it as UnregisterAction.
 */
public class InternalSchedulerDeleteRequest extends RequestBuilder<InternalSchedulerDeleteRequest, UnregisterRequest> {

    public InternalSchedulerDeleteRequest(ElasticsearchClient client) {
        super(client, UnregisterAction.INSTANCE, new UnregisterRequest());
    }
}
