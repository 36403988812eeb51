/*
 * Request to delete a job's data entry on chosen nodes. The top-level request holds the target
 * node ids, and DeleteDataItem is the per-node copy that carries only the job id and data id,
 * built directly or read from a stream.
 */
package io.siren.federate.core.action.delete;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.data.DataNodesRequest;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

public class DeleteDataRequest extends DataNodesRequest<DeleteDataRequest> implements JobIdBuilder<DeleteDataRequest> {

    public DeleteDataRequest(final String... nodesIds) {
        super(nodesIds);
    }

    public DeleteDataRequest(final StreamInput in) throws IOException {
        super(in);
    }

    public static class DeleteDataItem extends DataNodesRequest.DataNodeRequest {

        public DeleteDataItem(final String jobId, final DataId dataId) {
            super(jobId, dataId);
        }

        public DeleteDataItem(final StreamInput in) throws IOException {
            super(in);
        }
    }
}
