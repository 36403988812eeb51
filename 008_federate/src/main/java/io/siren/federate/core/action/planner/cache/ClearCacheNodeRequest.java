/*
 * Carries no fields of its own to each node for a planner cache clear; the stream constructor
 * reads only the base transport request.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.transport.TransportRequest;

/**
 * Per-node request; it has no fields.
 */
public class ClearCacheNodeRequest extends TransportRequest {

    public ClearCacheNodeRequest() {
    }

    public ClearCacheNodeRequest(StreamInput in) throws IOException {
        super(in);
    }
}
