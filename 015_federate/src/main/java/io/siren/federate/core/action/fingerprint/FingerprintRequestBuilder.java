/*
 * Fluent builder that wraps a fresh FingerprintRequest and fills its query and context ids, each
 * setter returning the builder so calls can be chained before execution.
 */
package io.siren.federate.core.action.fingerprint;

import io.siren.federate.core.action.reader.context.ContextIds;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

public class FingerprintRequestBuilder
        extends BroadcastOperationRequestBuilder<FingerprintRequest, FingerprintResponse, FingerprintRequestBuilder> {

    public FingerprintRequestBuilder(ElasticsearchClient client, FingerprintAction action) {
        super(client, action, new FingerprintRequest());
    }

    public FingerprintRequestBuilder setQuery(QueryBuilder query) {
        this.request.setQuery(query);
        return this;
    }

    /**
     * Passing null leaves the request without context ids, so each shard opens its own reader.
     */
    public FingerprintRequestBuilder setContextIds(ContextIds contextIds) {
        this.request.setContextIds(contextIds);
        return this;
    }

}
