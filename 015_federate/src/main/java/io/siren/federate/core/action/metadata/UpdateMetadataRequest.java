/*
 * Request to update a data entry's truncated metadata. The top-level request names the target
 * nodes, and UpdateMetadataItem is the per-node copy that holds only the job id and data id, built
 * directly or read from a stream.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.action.data.BaseDataRequest;
import io.siren.federate.core.io.spi.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

public class UpdateMetadataRequest extends BaseDataRequest<UpdateMetadataRequest> {

    public UpdateMetadataRequest(final String... nodesIds) {
        super(nodesIds);
    }

    public UpdateMetadataRequest(final StreamInput in) throws IOException {
        super(in);
    }

    public static class UpdateMetadataItem extends BaseDataRequest.NodeRequestBase {

        public UpdateMetadataItem(final String jobId, final DataId dataId) {
            super(jobId, dataId);
        }

        public UpdateMetadataItem(final StreamInput in) throws IOException {
            super(in);
        }
    }
}
