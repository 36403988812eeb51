/*
 * Request for the metadata-update job, identified only by job id and data id. It adds no payload
 * or serialized fields of its own beyond those inherited from JobRequest and JobNodeRequest.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.job.JobRequest;
import io.siren.federate.core.data.DataId;

public class UpdateMetadataRequest extends JobRequest<UpdateMetadataRequest> {

    public UpdateMetadataRequest() { }

    public UpdateMetadataRequest(String ... nodesIds) {
        super(nodesIds);
    }

    /**
     * Per-node form of the request; prepare does nothing here.
     */
    public static class Item extends JobNodeRequest {

        public Item() { }

        public Item(String jobId, DataId dataId) {
            super(jobId, dataId);
        }

        @Override
        public void prepare() { }
    }
}
