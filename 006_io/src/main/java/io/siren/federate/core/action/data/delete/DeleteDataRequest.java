/*
 * Delete request that adds no fields of its own, so serialization and validation both come from
 * DataRequest. The nested Request carries just the job id and data id to each node, and release
 * does nothing.
 */
package io.siren.federate.core.action.data.delete;

import io.siren.federate.core.action.data.DataRequest;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

public class DeleteDataRequest extends DataRequest<DeleteDataRequest> {

    /**
     * An empty id array falls back to the data-role node filter in DataRequest.
     */
    public DeleteDataRequest(String... nodesIds) {
        super(nodesIds);
    }

    public DeleteDataRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public void release() {

    }

    public static class Request extends NodeRequest {
        public Request(String jobId, DataId dataId) {
            super(jobId, dataId);
        }

        public Request(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public void release() {

        }
    }
}
