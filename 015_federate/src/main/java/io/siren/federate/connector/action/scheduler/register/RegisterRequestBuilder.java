/*
 * Fluent builder that binds a fresh empty RegisterRequest to the register action; schedule sets
 * the request's schedule and returns the builder for chaining.
 */
package io.siren.federate.connector.action.scheduler.register;

import io.siren.federate.connector.action.scheduler.RequestBuilder;

import org.elasticsearch.client.internal.ElasticsearchClient;

public class RegisterRequestBuilder extends RequestBuilder<RegisterRequestBuilder, RegisterRequest> {

    public RegisterRequestBuilder(ElasticsearchClient client) {
        super(client, RegisterAction.INSTANCE, new RegisterRequest());
    }

    public final RegisterRequestBuilder schedule(String schedule) {
        request.setSchedule(schedule);
        return this;
    }
}
