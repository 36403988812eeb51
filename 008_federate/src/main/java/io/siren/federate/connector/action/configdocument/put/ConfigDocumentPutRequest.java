/*
 * Carries the id of a config document put, plus an optional seqNo and primary term, to the master
 * node and back over the wire. Subclasses own the document body, which they fill through
 * parseSource. They return themselves from self(), so the setters chain with the concrete type.
 * validate() checks only that an id is present.
 */
package io.siren.federate.connector.action.configdocument.put;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.xcontent.XContentType;

/**
 * Stores a config document under an id. The write can be made conditional on the seqNo and
 * primary term the document was read at; by default it is not.
 */
public abstract class ConfigDocumentPutRequest<Request extends ConfigDocumentPutRequest<Request>> extends MasterNodeRequest<Request> {

    /**
     * Null until it is set, and sent as an optional string so that a null id survives the round
     * trip.
     */
    private String id;
    private long ifSeqNo = SequenceNumbers.UNASSIGNED_SEQ_NO;
    private long ifPrimaryTerm = SequenceNumbers.UNASSIGNED_PRIMARY_TERM;

    protected ConfigDocumentPutRequest() {
    }

    /**
     * Parses the body with {@link #parseSource}, which runs before the subclass fields are
     * initialised, so these must have no initialiser.
     */
    protected ConfigDocumentPutRequest(String id, BytesReference source, XContentType xContentType) {
        this.id = id;
        parseSource(source, xContentType);
    }

    /**
     * Reads the parent's fields first, then id, seqNo and primary term, in exactly the order
     * writeTo writes them. Any mismatch would misread every later field.
     */
    protected ConfigDocumentPutRequest(StreamInput in) throws IOException {
        super(in);
        id = in.readOptionalString();
        ifSeqNo = in.readZLong();
        ifPrimaryTerm = in.readVLong();
    }

    /**
     * Returned by every setter, so chained calls keep the subclass type instead of this base type.
     */
    protected abstract Request self();

    /**
     * Fills the subclass's document fields from the body in the given content type and returns the
     * request.
     */
    public abstract Request parseSource(BytesReference source, XContentType xContentType);

    public String getId() {
        return id;
    }

    public Request setId(String id) {
        this.id = id;
        return self();
    }

    public long getIfSeqNo() {
        return ifSeqNo;
    }

    public Request setIfSeqNo(long ifSeqNo) {
        this.ifSeqNo = ifSeqNo;
        return self();
    }

    public long getIfPrimaryTerm() {
        return ifPrimaryTerm;
    }

    public Request setIfPrimaryTerm(long ifPrimaryTerm) {
        this.ifPrimaryTerm = ifPrimaryTerm;
        return self();
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // An empty id counts as missing. For example, setId("") makes validate() return one error,
        // "[id] is missing."; with a non-empty id the method returns null.
        if (id == null || id.isEmpty()) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Mirrors the StreamInput constructor: parent fields, then id, then seqNo as a zigzag
        // long, then primary term as a variable-length long.
        super.writeTo(out);
        out.writeOptionalString(id);
        out.writeZLong(ifSeqNo);
        out.writeVLong(ifPrimaryTerm);
    }
}
