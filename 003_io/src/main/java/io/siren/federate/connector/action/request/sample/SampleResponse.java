/*
 * Carries the result of a sample request: the request id, an optional version, a found flag and,
 * when found, a map of type strings plus a list of result rows. Instances come from the notFound
 * and found factories or from the stream constructor. writeTo and the stream constructor must keep
 * the same field order, and the rows are only on the wire when the flag is true. toXContent
 * renders the same fields as one JSON object and leaves out those that are null.
 */
package io.siren.federate.connector.action.request.sample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class SampleResponse extends ActionResponse implements ToXContentObject {

    public static final String ID_FIELD = "_id";
    public static final String VERSION_FIELD = "_version";
    public static final String FOUND_FIELD = "found";
    public static final String TYPES_FIELD = "types";
    public static final String RESULTS_FIELD = "results";

    private String id;
    private Long version;
    private boolean found;
    /**
     * Type strings keyed by name; may be null even when found, and is always null for a response
     * built by notFound.
     */
    private Map<String, String> types;
    /**
     * Result rows as generic maps; null for a response built by notFound.
     */
    private List<Map<String, Object>> results;

    public SampleResponse() {}

    private SampleResponse(String id, Long version, boolean found, @Nullable Map<String, String> types,
                           List<Map<String, Object>> results) {
        this.id = id;
        this.version = version;
        this.found = found;
        this.types = types;
        this.results = results;
    }

    /**
     * Builds a response with found false and no types or results, so only the id, the version and
     * the flag are written to the stream.
     */
    public static SampleResponse notFound(String id, Long version) {
        return new SampleResponse(id, version, false, null, null);
    }

    public static SampleResponse found(String id, Long version, @Nullable Map<String, String> types,
                                       List<Map<String, Object>> results) {
        return new SampleResponse(id, version, true, types, results);
    }

    public String getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isFound() {
        return found;
    }

    public Map<String, String> getTypes() {
        return types;
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }

    /**
     * Mirrors writeTo: id, optional version, flag, and only when found the types map, a row count
     * and that many generic maps. A not-found response leaves types and results null; a found one
     * sent with null types or results arrives with an empty map or list instead.
     */
    public SampleResponse(StreamInput in) throws IOException {
        super(in);

        this.id = in.readString();
        this.version = in.readOptionalLong();
        this.found = in.readBoolean();
        if (found) {
            this.types = in.readMap(StreamInput::readString, StreamInput::readString);
            final int l = in.readInt();
            this.results = new ArrayList<>(l);
            for (int i = 0; i < l; i++) {
                this.results.add(in.readGenericMap());
            }
        }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {

        out.writeString(this.id);
        out.writeOptionalLong(this.version);
        out.writeBoolean(this.found);
        // Null types become an empty map and null results a count of 0 because the reader expects
        // the map and the count whenever the flag is true.
        if (this.found) {
            out.writeMap(this.types == null ? Collections.<String, String>emptyMap() : this.types,
                    StreamOutput::writeString, StreamOutput::writeString);
            out.writeInt(this.results == null ? 0 : this.results.size());
            if (this.results != null) {
                for (final Map<String, Object> result : this.results) {
                    out.writeGenericMap(result);
                }
            }
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Version, types and results are skipped when null, so a not-found response with no
        // version renders as just _id and found.
        builder.startObject();
        builder.field(ID_FIELD, id);
        if (version != null) {
            builder.field(VERSION_FIELD, version);
        }
        builder.field(FOUND_FIELD, found);
        if (this.types != null) {
            builder.field(TYPES_FIELD, this.types);
        }
        if (this.results != null) {
            builder.field(RESULTS_FIELD, this.results);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof SampleResponse)) {
            return false;
        }
        final SampleResponse o = (SampleResponse) other;
        return Objects.equals(this.getId(), o.getId()) &&
                Objects.equals(this.getVersion(), o.getVersion()) &&
                Objects.equals(this.isFound(), o.isFound()) &&
                Objects.equals(this.getTypes(), o.getTypes()) &&
                Objects.equals(this.getResults(), o.getResults());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.getId(), this.getVersion(), this.isFound(), this.getTypes(), this.results);
    }
}
