/*
 * Carries the parameters of an ingestion search: the paging, sorting and detail settings kept by
 * the parent class, plus an optional status flag. The request is built either from REST parameters
 * or from a transport stream. writeTo writes the status after the parent's fields, and the stream
 * constructor reads it back in that same order, so the two must stay in step. The source filter it
 * supplies drops internal configuration fields unless a detailed result was asked for.
 */
package io.siren.federate.connector.search;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;

public class IngestionSearchRequest extends ConfigSearchRequest<IngestionSearchRequest> {

    public static final String STATUS = "status";

    /**
     * wildcardPath turns each name into a pattern, so "mapping" becomes "*.mapping". The list is
     * used as source excludes only when the request is not detailed.
     */
    private static final String[] SOURCE_EXCLUDES = {
        wildcardPath("mapping"),
        wildcardPath("pipeline"),
        wildcardPath("transforms"),
        wildcardPath("removed_fields")
    };

    /**
     * Null when unset; isStatus reads null as false.
     */
    private Boolean status;

    private static String wildcardPath(final String fieldName) {
        return "*." + fieldName;
    }

    public IngestionSearchRequest() {
    }

    public IngestionSearchRequest(final RestRequest restRequest) {
        super(restRequest);
        // A missing status parameter parses as false, so a request built from REST always holds a
        // non-null status.
        setStatus(Boolean.parseBoolean(
            restRequest.param(STATUS)));
    }

    public IngestionSearchRequest(final StreamInput in) throws IOException {
        super(in);
        this.status = in.readOptionalBoolean();
    }

    public IngestionSearchRequest setStatus(Boolean status) {
        this.status = status;
        return this;
    }

    public boolean isStatus() {
        return status == null ? false : status;
    }

    @Override
    protected IngestionSearchRequest self() {
        return this;
    }

    @Override
    protected FetchSourceContext fetchSourceContext() {
        if (isDetailed()) {
            // retain all fields
            return FetchSourceContext.FETCH_SOURCE;
        }
        // remove internal fields
        return FetchSourceContext.of(true, null, SOURCE_EXCLUDES);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalBoolean(status);
    }

    @Override
    public boolean equals(Object obj) {
        // Both sides are compared through isStatus, which makes an unset status equal to false.
        if (!(obj instanceof IngestionSearchRequest)) {
            return false;
        }
        IngestionSearchRequest other = (IngestionSearchRequest) obj;
        return super.equals(obj)
                && Objects.equals(isStatus(), other.isStatus());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), isStatus());
    }

    @Override
    public String toString() {
        return  "From: " + getFrom()  +
                " - Size: " + getSize() +
                " - Sort field: " + getSortField() +
                " - Sort type: " + getSortType() +
                " - is detailed: " + isDetailed() +
                " - has status:" + isStatus();
    }
}
