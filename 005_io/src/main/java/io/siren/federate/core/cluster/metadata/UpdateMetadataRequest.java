package io.siren.federate.core.cluster.metadata;

import io.siren.federate.core.data.action.JobDataRequest;
import io.siren.federate.core.data.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Request to update the truncated metadata of a job's data on the target nodes.
 */
public class UpdateMetadataRequest extends JobDataRequest<UpdateMetadataRequest> {
    public UpdateMetadataRequest(String... nodesIds) {
        super(nodesIds);
    }

    /**
     * Reads only the fields written by JobDataRequest, because this request adds none of its own.
     */
    public UpdateMetadataRequest(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * The request holds no buffers or packets, so there is nothing to free.
     */
    @Override
    public void execute() {
        // Nothing to release in this case.
    }

    /**
     * Node request
     */
    public static class UpdateMetadataNodeRequest extends NodeJobDataRequest {

        /**
         * Identifies the job and data only. No memory is attached, which is why release() is
         * empty.
         */
        public UpdateMetadataNodeRequest(String jobId, DataId dataId) {
            super(jobId, dataId);
        }

        public UpdateMetadataNodeRequest(StreamInput in) throws IOException {
            super(in);
        }

        /**
         * The payload of this request is empty, hence, there is nothing to release here.
         */
        @Override
        public void release() {
        }
    }
}
