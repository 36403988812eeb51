/*
 * Describes a paged, sorted search over stored ingestions and adds a status flag that asks for job
 * status in the reply. fetchSource drops the mapping, pipeline, transforms and removed_fields
 * subtrees of each hit unless the filter flag is set. The status flag is carried through REST
 * parsing, stream reading and writing, equality, hashing and toString.
 */
package io.siren.federate.connector.ingestion.search;

import io.siren.federate.connector.search.AbstractSearchRequest;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

/**
 * Request for GET of ingestions in the connector.
 */
public class SearchIngestionRequest extends AbstractSearchRequest<SearchIngestionRequest> {

    /**
     * Wildcard a field.
     *
     * @param fieldName the field name
     * @return the wildcard version of the {@code fieldName}
     */
    private static String wildcardField(final String fieldName) {
        // For example, "mapping" becomes "*.mapping", which matches a mapping field one level
        // under any top-level object.
        return "*." + fieldName;
    }
    /**
     * This is the REST query parameter read by the RestRequest constructor.
     */
    public final static String STATUS_PARAM = "status";

    /**
     * These patterns are the source exclusions used when the filter flag is off.
     */
    private static final String[] SOURCE_EXCLUDES = new String[]
            {wildcardField("mapping"), wildcardField("pipeline"), wildcardField("transforms"),
                    wildcardField("removed_fields")};

    /**
     * status is kept boxed so it can travel as an optional boolean, and isStatus treats null the
     * same as false.
     */
    private Boolean status;

    public SearchIngestionRequest(){
    }

    public SearchIngestionRequest(final RestRequest restRequest){
        super(restRequest);
        // Boolean.parseBoolean gives true only for "true" in any case. An absent parameter arrives
        // as null and becomes false.
        this.setStatus(Boolean.parseBoolean(restRequest.param(STATUS_PARAM)));
    }

    public SearchIngestionRequest setStatus(Boolean status){
        this.status = status;
        return this;
    }

    public boolean isStatus(){
        return status != null && status.booleanValue();
    }

    @Override
    protected SearchIngestionRequest self() {
        return this;
    }

    /**
     * Get the configuration of source fields filtering.
     *
     * @return the field context
     */
    @Override
    protected FetchSourceContext fetchSource(){
        // When isFilter is true the whole source is fetched, including the excluded subtrees.
        if (isFilter()) {
            return FetchSourceContext.FETCH_SOURCE;
        }
        // The arguments mean: fetch source, no include patterns, and exclude the four wildcard
        // fields.
        return FetchSourceContext.of(true, null, SOURCE_EXCLUDES);
    }

    public SearchIngestionRequest(StreamInput in) throws IOException {
        super(in);
        // This read must follow writeTo's order: superclass fields first, then the optional
        // boolean.
        status = in.readOptionalBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalBoolean(status);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SearchIngestionRequest)) {
            return false;
        }
        SearchIngestionRequest o = (SearchIngestionRequest) other;
        // Comparing isStatus rather than the field makes null and false equal, and hashCode uses
        // isStatus too so the two stay consistent.
        return super.equals(other)
                && Objects.equals(isStatus(), o.isStatus());
    }

    @Override
    public String toString() {
        return "From: " + getFrom()
                + " - Size: " + getSize()
                + " - Sort field: " + getSortField()
                + " - Sort type: " + getSortType()
                + " - is detailed: " + isFilter()
                + " - has status:" + isStatus();
    }

    @Override
    public int hashCode(){
        return Objects.hash(super.hashCode(), isStatus());
    }
}
