/*
 * Create request that adds an array of ProjectField entries to the inherited job and data ids,
 * with a per-node request carrying the same array. The fields are written after the ids and read
 * back in that order at both levels. validate adds a missing-payload error on top of the inherited
 * id checks.
 */
package io.siren.federate.core.data.action.create;

import io.siren.federate.core.data.action.JobDataRequest;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CreateDataRequest extends JobDataRequest<CreateDataRequest> {

    /**
     * Null until setFields is called; validate treats null as a missing payload but accepts an
     * empty array.
     */
    private ProjectField[] fields;

    /**
     * Constructs a new create data request against the provided node ids
     *
     * @param nodesIds The nodes to which the request should be sent to.
     */
    public CreateDataRequest(String... nodesIds) {
        // With no ids this targets data-role nodes, as JobDataRequest does.
        super(nodesIds);
    }

    public CreateDataRequest(StreamInput in) throws IOException {
        super(in);
        // Read after the inherited ids, matching the order used by writeTo.
        fields = in.readArray(ProjectField::readProjectField, ProjectField[]::new);
    }

    @Override
    public void execute() {

    }

    public void setFields(ProjectField[] fields) {
        this.fields = fields;
    }

    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();

        // Only null is rejected, so a request with zero fields passes validation.
        if (getFields() == null) {
            validationException = ValidateActions.addValidationError("Payload is missing", validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeArray(fields);
    }

    /**
     * Built by the transport action from the top-level request; it stores the same array reference
     * that getFields returned, without copying it.
     */
    public static class CreateDataNodeRequest extends JobDataRequest.NodeJobDataRequest {

        private final ProjectField[] fields;

        @Override
        public void release() {

        }

        /**
         * Package-private, so only code in this package, such as TransportCreateDataAction, builds
         * it from values; receiving nodes rebuild it through the stream constructor.
         */
        CreateDataNodeRequest(String jobId, DataId dataId, ProjectField[] fields) {
            super(jobId, dataId);
            this.fields = fields;
        }

        public CreateDataNodeRequest(StreamInput in) throws IOException {
            super(in);
            fields = in.readArray(ProjectField::readProjectField, ProjectField[]::new);
        }

        public ProjectField[] getFields() {
            return fields;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeArray(fields);
        }
    }
}
