package io.siren.federate.core.index.query;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.rest.RestStatus;

/**
 * Raised when a multi-conditional index join needs more lookups than the limit allows.
 */
public class MultiConditionalIndexJoinExecutionException extends ElasticsearchException {

    public MultiConditionalIndexJoinExecutionException(long maxLookups, long estimatedLookups) {
        super("The index join exceeded the limit of [{}] lookups; about [{}] lookups are needed", maxLookups, estimatedLookups);
    }

    @Override
    public RestStatus status() {
        return RestStatus.BAD_REQUEST;
    }
}
