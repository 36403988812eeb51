/*
 * Carries a listing request whose single optional index name is exposed through IndicesRequest, so
 * index resolution sees which index is read. The stream constructor and writeTo move the base
 * fields first, then the optional index.
 */
package io.siren.federate.connector.action.index.search;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Lists the virtual indices stored in an index, the indices index of the connector.
 */
public class IndexSearchRequest extends MasterNodeRequest<IndexSearchRequest> implements IndicesRequest {

    /**
     * Null until setIndex is called. A null value travels as an absent optional string.
     */
    private String index;

    public IndexSearchRequest() {
    }

    public IndexSearchRequest(final StreamInput in) throws IOException {
        super(in);
        this.index = in.readOptionalString();
    }

    public IndexSearchRequest setIndex(final String index) {
        this.index = index;
        return this;
    }

    @Override
    public String[] indices() {
        // A null index becomes an empty array rather than an array holding null. For example,
        // setIndex("idx") gives ["idx"].
        return index == null ? new String[0] : new String[] { index };
    }

    @Override
    public IndicesOptions indicesOptions() {
        // The lenient options skip a missing or closed index instead of failing, allow the request
        // to match no index at all, and expand wildcards to open indices only.
        return IndicesOptions.lenientExpandOpen();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(index);
    }

    @Override
    public ActionRequestValidationException validate() {
        // No field is required, so a request with no index set is still valid.
        return null;
    }
}
