package io.siren.federate.core.action.planner.cache;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks the given nodes, or all nodes when none is given, for their planner cache statistics.
 */
public class GetCacheRequest extends BaseNodesRequest<GetCacheRequest> {

    public GetCacheRequest(String... nodesIds) {
        super(nodesIds);
    }

    public GetCacheRequest(StreamInput in) throws IOException {
        super(in);
    }
}
