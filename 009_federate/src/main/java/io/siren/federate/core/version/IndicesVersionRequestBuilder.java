/*
 * Client-side builder for a version request. It starts from a VersionRequest with no indices, and
 * the inherited builder methods set the indices before the request runs.
 */
package io.siren.federate.core.version;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builds and runs a version request on the given indices.
 */
public class IndicesVersionRequestBuilder extends BroadcastOperationRequestBuilder<VersionRequest, VersionResponse, IndicesVersionRequestBuilder> {

    public IndicesVersionRequestBuilder(ElasticsearchClient client, GetVersionAction action) {
        super(client, action, new VersionRequest());
    }
}
