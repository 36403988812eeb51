package io.siren.federate.core.data.action.delete;

import io.siren.federate.core.data.action.JobDataRequest;
import io.siren.federate.core.data.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks target nodes to delete a data entry. It carries only the job and data id, so parent
 * serialization and validation apply unchanged.
 */
public class DeleteDataRequest extends JobDataRequest<DeleteDataRequest> {

    /**
     * Constructs a new delete data request against the provided node ids
     *
     * @param nodesIds The nodes to which the request should be sent to.
     */
    public DeleteDataRequest(String... nodesIds) {
        super(nodesIds);
    }

    public DeleteDataRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public void execute() {

    }

    /**
     * Per-node form. It carries nothing beyond the job and data id.
     */
    public static class DeleteDataNodeRequest extends JobDataRequest.NodeJobDataRequest {

        @Override
        public void release() {

        }

        public DeleteDataNodeRequest(String jobId, DataId dataId) {
            super(jobId, dataId);
        }

        public DeleteDataNodeRequest(StreamInput in) throws IOException {
            super(in);
        }
    }
}
