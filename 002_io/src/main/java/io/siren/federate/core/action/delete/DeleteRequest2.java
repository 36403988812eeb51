/*
 * Request for the delete job, identified only by job id and data id. It adds no payload or
 * serialized fields beyond those inherited from JobRequest and JobNodeRequest.
 */
package io.siren.federate.core.action.delete;

import io.siren.federate.core.job.JobRequest;
import io.siren.federate.core.data.DataId;

public class DeleteRequest2 extends JobRequest<DeleteRequest2> {

    public DeleteRequest2() { }

    public DeleteRequest2(String ... nodesIds) {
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
