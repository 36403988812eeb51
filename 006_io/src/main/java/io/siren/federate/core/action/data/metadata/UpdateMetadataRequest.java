package io.siren.federate.core.action.data.metadata;

import io.siren.federate.core.action.data.DataRequest;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Updates the metadata of a data entry, named by job id and data id, on the target nodes.
 */
public class UpdateMetadataRequest extends DataRequest<UpdateMetadataRequest> {

    public UpdateMetadataRequest(String... nodesIds) {
        super(nodesIds);
    }

    public UpdateMetadataRequest(StreamInput in) throws IOException {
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
