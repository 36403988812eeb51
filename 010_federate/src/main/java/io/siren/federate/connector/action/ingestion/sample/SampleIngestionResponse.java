/*
 * Carries the result of an ingestion sample request: the ingestion id, whether it was found, and,
 * when it was, a field-to-type map and a list of result rows. Instances come from the notFound and
 * found factories or from the stream constructor, which reads exactly what writeTo writes and in
 * the same order. toXContent renders the same data as one object and leaves out types or results
 * when they are null.
 */
package io.siren.federate.connector.action.ingestion.sample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Response including a sample of the data of an ingestion.
 * <p>
 * The response includes a type for each data field.
 * The "found" property tells whether the sample was found; types and results are only sent when it is.
 */
public class SampleIngestionResponse extends ActionResponse implements ToXContentObject {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_FOUND = "found";
    public static final String FIELD_TYPES = "types";
    public static final String FIELD_RESULTS = "results";

    private final String id;
    private final boolean found;
    /**
     * Stays null for a response built by notFound, and also when found is false after
     * deserialization.
     */
    private Map<String, String> types;
    private List<Map<String, Object>> results;

    /**
     * Reads id, then found, and only when found is true the types map, an int count and that many
     * generic maps; a found response with two rows reads the count 2 and then two maps, so after
     * this constructor types and results are never null for a found response.
     */
    public SampleIngestionResponse(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.found = in.readBoolean();
        if (this.found) {
            this.types = in.readMap(StreamInput::readString, StreamInput::readString);
            int l = in.readInt();
            this.results = new ArrayList<>(l);
            for (int i = 0; i < l; i++) {
                results.add(in.readGenericMap());
            }
        }
    }

    /**
     * Private, so callers go through notFound or found, which fix the found flag to match the data
     * they pass.
     */
    private SampleIngestionResponse(final String id, final boolean found, @Nullable final Map<String, String> types, final List<Map<String, Object>> results) {
        this.id = id;
        this.found = found;
        this.types = types;
        this.results = results;
    }

    public static SampleIngestionResponse notFound(final String id) {
        return new SampleIngestionResponse(id, false, null, null);
    }

    public static SampleIngestionResponse found(final String id, @Nullable final Map<String, String> types, final List<Map<String, Object>> results) {
        return new SampleIngestionResponse(id, true, types, results);
    }

    public String getId() {
        return this.id;
    }

    public boolean getFound() {
        return this.found;
    }

    public Map<String, String> getTypes() {
        return this.types;
    }

    public List<Map<String, Object>> getResults() {
        return this.results;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(found);
        if (this.found) {
            // the reader always expects a map here, so missing types are sent as an empty map
            out.writeMap(this.types == null ? Map.of() : this.types, StreamOutput::writeString, StreamOutput::writeString);
            // A null results list is sent as a count of 0, so the reader builds an empty list
            // rather than null.
            out.writeInt(this.results == null ? 0 : this.results.size());
            if (this.results != null) {
                for (Map<String, Object> result : this.results) {
                    out.writeGenericMap(result);
                }
            }
        }
    }

    /**
     * A not-found response renders only _id and found; a found response with null types, once it
     * has crossed the wire, renders an empty types object, because writeTo sends an empty map.
     */
    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        builder.field(FIELD_ID, this.id);
        builder.field(FIELD_FOUND, this.found);
        if (this.types != null) {
            builder.field(FIELD_TYPES, this.types);
        }
        if (this.results != null) {
            builder.field(FIELD_RESULTS, results);
        }
        builder.endObject();
        return builder;
    }

    /**
     * Compares all four fields; a null collection and an empty one count as different.
     */
    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof SampleIngestionResponse)) {
            return false;
        }
        SampleIngestionResponse o = (SampleIngestionResponse) other;
        return Objects.equals(getId(), o.getId())
                && Objects.equals(getFound(), o.getFound())
                && Objects.equals(getTypes(), o.getTypes())
                && Objects.equals(getResults(), o.getResults());
    }

    /**
     * Hashes the same four fields that equals compares, so equal responses get equal hashes.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(
                getId(),
                getFound(),
                getTypes(),
                this.results);
    }
}
