/*
 * Fluent builder for a FieldCapsRequest that is run as FieldCapsAction.INSTANCE. Each setter
 * writes into the single request created by the constructor and returns the builder for chaining.
 */
package io.siren.federate.connector.field.mapping;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.fieldcaps.a;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class FieldCapsRequestBuilder
        extends ActionRequestBuilder<FieldCapsRequest, a> {

    public FieldCapsRequestBuilder(ElasticsearchClient client) {
        super(client, FieldCapsAction.INSTANCE, new FieldCapsRequest());
    }

    /**
     * The varargs are forwarded as one array, so calling setIndices() with no arguments passes an
     * empty array.
     */
    public FieldCapsRequestBuilder setIndices(String... indices) {
        this.request.indices(indices);
        return this;
    }

    public FieldCapsRequestBuilder setFields(String... fields) {
        this.request.setFields(fields);
        return this;
    }

    public FieldCapsRequestBuilder setMerge(boolean merge) {
        this.request.setMerge(merge);
        return this;
    }
}
