/*
 * Create request that adds a ProjectField array payload to the job and data ids inherited from
 * DataRequest. The payload is written after the parent's fields and read back with
 * ProjectField::readProjectField. The nested Request carries the ids and the same payload to each
 * node. Release does nothing on either class.
 */
package io.siren.federate.core.action.data.create;

import io.siren.federate.core.action.data.DataRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.ProjectField;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Create a new data living on a remote node
 */
public class CreateDataRequest extends DataRequest<CreateDataRequest> {

    private ProjectField[] payload;

    public CreateDataRequest(String... nodesIds) {
        super(nodesIds);
    }

    public CreateDataRequest(StreamInput in) throws IOException {
        super(in);
        // Read after the parent's fields, mirroring writeTo below.
        this.payload = in.readArray(ProjectField::readProjectField, ProjectField[]::new);
    }

    /**
     * Nothing to free; the payload is a plain ProjectField array.
     */
    @Override
    public void release() {

    }

    /**
     * Stores the given array reference as is; this method makes no copy.
     */
    public void setFields(ProjectField[] payload) {
        this.payload = payload;
    }

    public ProjectField[] getFields() {
        return payload;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the parent's job id and data id errors and adds one for a null payload; an
        // empty array passes validation.
        ActionRequestValidationException validationException = super.validate();
        if (getFields() == null) {
            validationException = ValidateActions.addValidationError("Payload is missing", validationException);
        }
        return validationException;

    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeArray(this.payload);
    }

    /**
     * Per-node copy built by TransportCreateDataAction.newNodeRequest; its payload follows the ids
     * on the wire.
     */
    public static class Request extends NodeRequest {

        private final ProjectField[] payload;

        @Override
        public void release() {

        }

        /**
         * Package-private, so only code in this package, such as the transport action, can build
         * one from fields.
         */
        Request(String jobId, DataId dataId, ProjectField[] payload) {
            super(jobId, dataId);
            this.payload = payload;
        }

        public Request(StreamInput in) throws IOException {
            super(in);
            this.payload = in.readArray(ProjectField::readProjectField, ProjectField[]::new);
        }

        public ProjectField[] getFields() {
            return payload;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeArray(this.payload);
        }
    }

}
