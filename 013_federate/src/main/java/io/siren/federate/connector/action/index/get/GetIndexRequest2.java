/*
 * Names one virtual index by id for two master node actions: the configuration get and the default
 * query lookup. writeTo writes the base fields, then the id, matching the order the stream
 * constructor reads them.
 */
package io.siren.federate.connector.action.index.get;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Names one virtual index, for its configuration or its default query.
 */
public class GetIndexRequest2 extends MasterNodeRequest<GetIndexRequest2> {

    private final String id;

    public GetIndexRequest2(final String id) {
        this.id = id;
    }

    public GetIndexRequest2(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
    }

    public String getId() {
        return id;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(id);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Validation runs before the request is sent, so a null or empty id is rejected locally
        // and never reaches the master node.
        if (id == null || id.isEmpty()) {
            return ValidateActions.addValidationError("[id] is missing.", null);
        }
        return null;
    }
}
