/*
 * Holds the id of a config document to delete and an optional optimistic-concurrency guard made of
 * a seqNo and a primary term, and is routed to the master node. The fluent setters set the guard.
 * validate rejects a null or empty id before the request is sent. The stream constructor mirrors
 * writeTo field for field.
 */
package io.siren.federate.connector.action.configdocument.delete;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.seqno.SequenceNumbers;

/**
 * Deletes a config document by id, only if it is still at the given seqNo and primary term when
 * these are set.
 */
public class DeleteConfigDocumentRequest extends MasterNodeRequest<DeleteConfigDocumentRequest> {

    private final String id;
    /**
     * Both start as the library's unassigned markers and are sent as they are when the setters are
     * never called.
     */
    private long ifSeqNo = SequenceNumbers.UNASSIGNED_SEQ_NO;
    private long ifPrimaryTerm = SequenceNumbers.UNASSIGNED_PRIMARY_TERM;

    public DeleteConfigDocumentRequest(String id) {
        this.id = id;
    }

    public DeleteConfigDocumentRequest(StreamInput in) throws IOException {
        super(in);
        // The id is read as optional so that a request built with a null id can still be
        // serialized; validate is what rejects it.
        id = in.readOptionalString();
        ifSeqNo = in.readZLong();
        ifPrimaryTerm = in.readVLong();
    }

    public String getId() {
        return id;
    }

    public long getIfSeqNo() {
        return ifSeqNo;
    }

    public DeleteConfigDocumentRequest setIfSeqNo(long ifSeqNo) {
        this.ifSeqNo = ifSeqNo;
        return this;
    }

    public long getIfPrimaryTerm() {
        return ifPrimaryTerm;
    }

    public DeleteConfigDocumentRequest setIfPrimaryTerm(long ifPrimaryTerm) {
        this.ifPrimaryTerm = ifPrimaryTerm;
        return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (id == null || id.isEmpty()) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(id);
        // The seqNo is zig-zag encoded, which keeps the negative unassigned marker compact. The
        // primary term uses VLong, which accepts only non-negative values.
        out.writeZLong(ifSeqNo);
        out.writeVLong(ifPrimaryTerm);
    }
}
