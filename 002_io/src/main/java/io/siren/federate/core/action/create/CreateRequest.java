/*
 * Carries the schema payload for the create job, both as the cluster-level request and as the
 * per-node Item. Each serializes the schema as a varint length followed by the raw bytes, after
 * the fields that JobRequest or JobNodeRequest write. Because both classes use the same
 * length-prefixed layout, readFrom must mirror writeTo exactly or the stream will misalign.
 */
package io.siren.federate.core.action.create;

import io.siren.federate.core.job.JobRequest;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.ByteView;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CreateRequest extends JobRequest<CreateRequest> {

    private ByteView schema;

    public CreateRequest() { }

    public CreateRequest(String ... nodesIds) {
        super(nodesIds);
    }

    public void setSchema(ByteView schema) {
        this.schema = schema;
    }

    public ByteView getSchema() {
        return schema;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // A null schema adds an error on top of any errors the parent validation already
        // collected.
        if(getSchema() == null) {
            validationException = ValidateActions.addValidationError("Payload is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // Reads back the length prefix written by writeTo. The bytes are then copied into a new
        // array and wrapped, so the deserialized request owns its own schema buffer.
        int schemaLength = in.readVInt();
        byte[] schemaBytes = new byte[schemaLength];
        in.readBytes(schemaBytes, 0, schemaLength);
        schema = new ByteRefBuffer(schemaBytes);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // capacity() becomes the length prefix, so schema.writeTo must emit exactly that many
        // bytes. A null schema fails here with a NullPointerException.
        out.writeVInt(schema.capacity());
        schema.writeTo(out);
    }

    /**
     * Per-node form of the request, built from the job id, data id and schema; prepare does
     * nothing for creation.
     */
    public static class Item extends JobNodeRequest {

        private ByteView schema;

        public Item() { }

        public Item(String jobId, DataId dataId, ByteView schema) {
            super(jobId, dataId);
            this.schema = schema;
        }

        public ByteView getSchema() {
            return schema;
        }

        @Override
        public void prepare() {
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            int schemaLength = in.readVInt();
            byte[] schemaBytes = new byte[schemaLength];
            in.readBytes(schemaBytes, 0, schemaLength);
            schema = new ByteRefBuffer(schemaBytes);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVInt(schema.capacity());
            schema.writeTo(out);
        }
    }
}
