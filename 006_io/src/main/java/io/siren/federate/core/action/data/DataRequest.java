/*
 * Base request that carries a job id and a data id to a set of nodes, plus NodeRequest, the
 * per-node copy of those two ids. Both classes write the parent's fields first, then the job id as
 * a string, then the data id as a named writeable. Their stream constructors read in that same
 * order, so any new field must be added at the same place in both. Validation reports each missing
 * id separately, and the setters return the concrete request type so calls can be chained.
 */
package io.siren.federate.core.action.data;

import io.siren.federate.core.action.request.JobIdHolder;
import io.siren.federate.core.action.nodes.NodesRequest;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class DataRequest<Request extends DataRequest<Request>> extends NodesRequest<Request>
        implements JobIdHolder<Request> {

    private String jobId;
    private DataId dataId;

    /**
     * With no node ids given, the request targets every node whose data role flag is true, using
     * the node filter built from the role name plus ":true".
     */
    public DataRequest() {
        // the default node filter
        super(DiscoveryNodeRole.DATA_ROLE.roleName() + ":true");
    }


    /**
     *
     * @param nodesIds target remote data nodes
     */
    public DataRequest(String... nodesIds) {
        // An empty id array falls back to the same data-role filter, so passing no ids never
        // yields a request that targets no node.
        super(nodesIds.length == 0 ? new String[]{DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"} : nodesIds);
    }

    /**
     * Must mirror writeTo: parent fields, then job id, then data id.
     */
    public DataRequest(StreamInput in) throws IOException {
        super(in);
        jobId = in.readString();
        dataId = in.readNamedWriteable(DataId.class);
    }

    @Override
    public Request setJobId(String jobId) {
        this.jobId = jobId;
        // Unchecked cast that holds because each subclass names itself as Request, as
        // CreateDataRequest and DeleteDataRequest do.
        return (Request) this;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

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
        // Order must match the stream constructor above, or the receiving side reads the wrong
        // fields.
        out.writeString(jobId);
        out.writeNamedWriteable(this.dataId);
    }

    /**
     * Immutable per-node request that holds only the ids; subclasses append their own fields after
     * these on the wire.
     */
    public  static abstract class NodeRequest extends io.siren.federate.core.action.nodes.NodeRequest {

        private final String jobId;
        private final DataId dataId;

        public NodeRequest(String jobId, DataId dataId) {
            this.jobId = jobId;
            this.dataId = dataId;
        }

        public NodeRequest(StreamInput in) throws IOException {
            super(in);
            jobId = in.readString();
            dataId = in.readNamedWriteable(DataId.class);
        }

        public String getJobId() {
            return jobId;
        }

        public DataId getDataId() {
            return dataId;
        }

        /**
         * Same checks as the outer request, applied to the copy each node receives.
         */
        public ActionRequestValidationException validate() {
            ActionRequestValidationException validationException = null;
            if (jobId == null) {
                validationException = ValidateActions.addValidationError("jobId is missing", validationException);
            }

            if (dataId == null) {
                validationException = ValidateActions.addValidationError("dataId is missing", validationException);
            }
            return validationException;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Same order as the stream constructor: parent fields, job id, data id.
            super.writeTo(out);
            out.writeString(jobId);
            out.writeNamedWriteable(this.dataId);
        }
    }

}
