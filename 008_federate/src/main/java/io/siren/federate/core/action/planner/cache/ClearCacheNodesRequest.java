package io.siren.federate.core.action.planner.cache;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks the given nodes, or all nodes when none is given, to clear their planner caches.
 */
public class ClearCacheNodesRequest extends BaseNodesRequest<ClearCacheNodesRequest> {

    public ClearCacheNodesRequest(String... nodesIds) {
        super(nodesIds);
    }

    public ClearCacheNodesRequest(StreamInput in) throws IOException {
        super(in);
    }
}
