/*
 * Base request for the data actions, carrying a job id and a data id next to the NodesRequest
 * target list, plus a nested per-node request that carries the same two ids. At both levels the
 * ids are written after the parent's fields, job id first and then data id, and the stream
 * constructors read them back in that order. The no-arg constructor and an empty varargs call both
 * target nodes matching the data-role selector. validate rejects a request whose ids are still
 * null.
 */
package io.siren.federate.core.data.action;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.node.NodeRequest;
import io.siren.federate.core.request.node.NodesRequest;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Nodes request that carries a job id and a data id.
 *
 * @param <Request> the concrete request type.
 */
public abstract class JobDataRequest<Request extends JobDataRequest<Request>> extends NodesRequest<Request> implements JobIdBuilder<Request> {

    /**
     * Null on a locally built request until setJobId is called; validate reports it as missing.
     */
    private String jobId;
    /**
     * Null on a locally built request until setDataId is called; validate reports it as missing.
     */
    private DataId dataId;

    /**
     * Constructs a new job data request against all data nodes in the cluster
     */
    public JobDataRequest() {
        // The selector is the data role name followed by ":true", so only nodes with that role are
        // targeted.
        super(DiscoveryNodeRole.DATA_ROLE.roleName() + ":true");
    }

    /**
     * Constructs a new job data request against the provided node ids, or against all data nodes if none are given
     *
     * @param nodesIds The nodes to which the request should be sent to.
     */
    public JobDataRequest(String... nodesIds) {
        // A call with no ids, as in new CreateDataRequest() from the builders, falls back to the
        // data-role selector; JobDataRequest("n1") targets only n1.
        super(nodesIds.length == 0 ? new String[]{DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"} : nodesIds);
    }

    public JobDataRequest(StreamInput in) throws IOException {
        super(in);
        // Must read in writeTo's order: the job id string first, then the data id.
        jobId = in.readString();
        dataId = DataId.readDataId(in);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Request setJobId(String jobId) {
        this.jobId = jobId;
        // The unchecked cast returns the concrete subclass type, so chained setters keep that
        // type.
        return (Request) this;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @SuppressWarnings("unchecked")
    public Request setDataId(DataId dataId) {
        this.dataId = dataId;
        return (Request) this;
    }

    public DataId getDataId() {
        return dataId;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Both checks always run, so a request missing both ids reports two errors in one
        // exception; a null return means the request is valid.
        if (jobId == null) {
            validationException = ValidateActions.addValidationError("Job id is missing", validationException);
        }

        if (dataId == null) {
            validationException = ValidateActions.addValidationError("Data id is missing", validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Written after the parent's fields, in the same order the stream constructor reads them.
        out.writeString(jobId);
        DataId.writeDataId(out, dataId);
    }

    /**
     * Per-node copy of the two ids, fixed at construction; subclasses write their own payload
     * after these ids on the wire.
     */
    public abstract static class NodeJobDataRequest extends NodeRequest {

        private final String jobId;
        private final DataId dataId;

        public NodeJobDataRequest(String jobId, DataId dataId) {
            this.jobId = jobId;
            this.dataId = dataId;
        }

        public NodeJobDataRequest(StreamInput in) throws IOException {
            super(in);
            jobId = in.readString();
            dataId = DataId.readDataId(in);
        }

        public String getJobId() {
            return jobId;
        }

        public DataId getDataId() {
            return dataId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeString(jobId);
            DataId.writeDataId(out, dataId);
        }
    }
}
