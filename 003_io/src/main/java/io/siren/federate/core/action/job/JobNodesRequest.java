/*
 * Carries a job id and a DataId to a set of nodes. The outer request checks that both values are
 * set and writes them after the base node-selection fields. The nested JobNodeRequest carries the
 * same two values for one node and uses the same wire layout. The setters return the concrete
 * Request type, so calls can be chained on subclasses.
 */
package io.siren.federate.core.action.job;

import io.siren.federate.core.action.support.JobRequestContract;
import io.siren.federate.core.action.support.nodes.BaseJobNodeRequest;
import io.siren.federate.core.common.data.DataId;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class JobNodesRequest<Request extends JobNodesRequest<Request>> extends BaseNodesRequest<Request>
        implements JobRequestContract<Request> {

    private String jobId;

    private DataId dataId;

    /**
     * The selector "data:true" is built from the DATA role name, so by default the request targets
     * nodes holding that role.
     */
    public JobNodesRequest() { // to data only nodes
        super(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"});
    }

    /**
     * A null or empty argument leaves the node ids as the base class set them, instead of clearing
     * them.
     */
    public JobNodesRequest(String... nodesIds) {
        if (nodesIds != null && nodesIds.length > 0) {
            this.nodesIds(nodesIds);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Request setJobId(String jobId) {
        this.jobId = jobId;
        // This cast holds only when Request is the subclass itself, as the self-bounded type
        // parameter expects.
        return (Request) this;
    }

    @Override
    public String getJobId() {
        return this.jobId;
    }

    public Request setDataId(DataId dataId) {
        this.dataId = dataId;
        return (Request) this;
    }

    public DataId getDataId() {
        return this.dataId;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Both checks run, so a request missing both values reports two errors at once; null means
        // the request is valid.
        ActionRequestValidationException validationException = null;

        if (this.jobId == null) {
            validationException = ValidateActions.addValidationError("Job id is missing", validationException);
        }

        if (this.dataId == null) {
            validationException = ValidateActions.addValidationError("Data id is missing", validationException);
        }

        return validationException;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        // Reading must mirror writeTo exactly: base fields, then the job id string, then the
        // DataId.
        super.readFrom(in);

        this.jobId = in.readString();
        this.dataId = DataId.read(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);

        out.writeString(this.jobId);
        DataId.write(out, this.dataId);
    }

    /**
     * Per-node copy of the job and data ids. The base class carries the target node id.
     */
    public abstract static class JobNodeRequest extends BaseJobNodeRequest {

        private String jobId;

        private DataId dataId;

        /**
         * Used when the request is read off the wire; readFrom fills the fields afterwards.
         */
        public JobNodeRequest() {}

        public JobNodeRequest(String nodeId, String jobId, DataId dataId) {
            super(nodeId);
            this.jobId = jobId;
            this.dataId = dataId;
        }

        public String getJobId() {
            return jobId;
        }

        public DataId getDataId() {
            return dataId;
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            // Same order as writeTo below: base node fields, then the job id, then the DataId.
            super.readFrom(in);

            this.jobId = in.readString();
            this.dataId = DataId.read(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);

            out.writeString(jobId);
            DataId.write(out, this.dataId);
        }
    }
}
