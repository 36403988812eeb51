package io.siren.federate.core.version;

import java.io.IOException;

import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks for the version of each primary shard of the given indices.
 */
public class VersionRequest extends BroadcastRequest<VersionRequest> {

    public VersionRequest(String... indices) {
        super(indices);
    }

    public VersionRequest(StreamInput in) throws IOException {
        super(in);
    }
}
