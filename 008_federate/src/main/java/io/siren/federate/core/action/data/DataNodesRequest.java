/*
 * Base class for requests sent to a set of data nodes, each tagged with a job id and a data id. It
 * uses a self-referencing type parameter so that setters inherited by subclasses return the
 * concrete request type for chaining. The nested DataNodeRequest carries the same two ids to each
 * single node. The stream constructors read fields in the order writeTo writes them.
 */
package io.siren.federate.core.action.data;

import io.siren.federate.core.action.support.JobRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.nodes.FederateNodes;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.transport.TransportRequest;

public abstract class DataNodesRequest<Request extends DataNodesRequest<Request>> extends BaseNodesRequest<Request> implements JobRequest<Request> {


    private String jobId;
    private DataId dataId;

    /**
     * With no arguments, the targets are the nodes matching the federate data node attribute
     * selector rather than an explicit id list.
     */
    public DataNodesRequest() {
        super(FederateNodes.dataNodeAttribute);
    }

    /**
     * An empty varargs call falls back to the data node attribute selectors, so new Request() with
     * no ids reaches data nodes and not every node.
     */
    public DataNodesRequest(String... nodesIds) {
        super(nodesIds.length == 0 ? FederateNodes.dataNodeAttributes : nodesIds);
    }

    /**
     * Reads in the same order writeTo writes: base fields, then jobId, then dataId.
     */
    public DataNodesRequest(StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
        this.dataId = in.readNamedWriteable(DataId.class);
    }


    @Override
    public Request setJobId(String jobId) {
        this.jobId = jobId;
        // This unchecked cast is correct only if each subclass passes itself as Request, as in
        // class Foo extends DataNodesRequest<Foo>.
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
        // Reports both missing ids at once when neither is set, and returns null when both are
        // present.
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
        // writeString needs a non-null job id, so validate() has to pass before the request is
        // sent.
        out.writeString(this.jobId);
        out.writeNamedWriteable(this.dataId);
    }

    /**
     * Per-node request that carries only the job id and the data id. Subclasses add their own
     * fields and must call super.writeTo and super(in) first to keep the byte order.
     */
    public static abstract class DataNodeRequest extends TransportRequest {

        private final String jobId;
        private final DataId dataId;

        public DataNodeRequest(String jobId, DataId dataId) {
            this.jobId = jobId;
            this.dataId = dataId;
        }

        public DataNodeRequest(StreamInput in) throws IOException {
            super(in);
            this.jobId = in.readString();
            this.dataId = in.readNamedWriteable(DataId.class);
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
            out.writeString(this.jobId);
            out.writeNamedWriteable(this.dataId);
        }
    }


}
