/*
 * Carries a virtual index delete to the master node. The stream constructor and writeTo must keep
 * the same order: base request fields, id, seqNo, then primary term.
 */
package io.siren.federate.connector.action.index.delete;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.AcknowledgedRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.seqno.SequenceNumbers;

/**
 * Names the virtual index to delete. The delete can be made conditional on the seqNo and primary
 * term of its configuration.
 */
public class DeleteIndexRequest2 extends AcknowledgedRequest<DeleteIndexRequest2> {

    private final String id;
    /**
     * Both fields start at the unassigned sentinels. This class has no setters for them, so a
     * request built from an id alone always carries the sentinels.
     */
    private long ifSeqNo = SequenceNumbers.UNASSIGNED_SEQ_NO;
    private long ifPrimaryTerm = SequenceNumbers.UNASSIGNED_PRIMARY_TERM;

    public DeleteIndexRequest2(final String id) {
        this.id = id;
    }

    public DeleteIndexRequest2(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        // The seqNo is zigzag encoded with ZLong so that the negative unassigned sentinel stays
        // compact. The primary term uses VLong, which accepts only non-negative values.
        this.ifSeqNo = in.readZLong();
        this.ifPrimaryTerm = in.readVLong();
    }

    public String getId() {
        return id;
    }

    public long getIfSeqNo() {
        return ifSeqNo;
    }

    public long getIfPrimaryTerm() {
        return ifPrimaryTerm;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(id);
        out.writeZLong(ifSeqNo);
        out.writeVLong(ifPrimaryTerm);
    }

    @Override
    public ActionRequestValidationException validate() {
        // An empty id is rejected just like a null one. Because validation runs before the request
        // is sent, a blank id never reaches the master node.
        if (id == null || id.isEmpty()) {
            return ValidateActions.addValidationError("[id] is missing.", null);
        }
        return null;
    }
}
