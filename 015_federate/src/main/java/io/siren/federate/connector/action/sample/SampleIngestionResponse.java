/*
 * Result of a sample-ingestion call: the ingestion id, whether it was found, and, when found, a
 * map from column name to type name plus the sample rows as column-to-value maps. Instances come
 * from the factories notFound and foundWith or from the stream. On the wire it is the id, the
 * found flag and, only when found, the type map, a row count and each row as a generic map.
 * toXContent renders the same data as a JSON object and leaves out types and results when they are
 * null.
 */
package io.siren.federate.connector.action.sample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class SampleIngestionResponse extends ActionResponse implements ToXContentObject {

    public static final String ID_FIELD = "_id";
    public static final String FOUND_FIELD = "found";
    public static final String TYPES_FIELD = "types";
    public static final String RESULTS_FIELD = "results";

    private final String id;
    private final boolean found;
    /**
     * Not final because the stream constructor assigns these only when found is true; for a
     * not-found response they stay null.
     */
    private Map<String, String> types;
    private List<Map<String, Object>> results;

    public SampleIngestionResponse(final StreamInput in) throws IOException {
        super(in);
        id = in.readString();
        found = in.readBoolean();
        if (found) {
            types = in.readMap(StreamInput::readString,
                    StreamInput::readString);
            // The count written by writeTo says how many generic maps follow; e.g. 3 means three
            // rows are read into a list sized for 3.
            final int rowCount = in.readInt();
            results = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                results.add(in.readGenericMap());
            }
        }
    }

    /**
     * Private so that callers set the found flag only through the two factories, which fix it to
     * false with no data or true with the given data.
     */
    private SampleIngestionResponse(final String id, final boolean found,
                                    @Nullable final Map<String, String> types, final List<Map<String, Object>> results) {
        this.id = id;
        this.found = found;
        this.types = types;
        this.results = results;
    }

    public static SampleIngestionResponse notFound(final String id) {
        return new SampleIngestionResponse(id, false, null, null);
    }

    /**
     * types may be null; results is stored as given, with no copy made here.
     */
    public static SampleIngestionResponse foundWith(final String id, @Nullable final Map<String, String> types,
                                                    final List<Map<String, Object>> results) {
        return new SampleIngestionResponse(id, true, types, results);
    }


    public String getId() {
        return id;
    }

    public boolean getFound() {
        return found;
    }

    /**
     * Return the type mappings of the columns.
     *
     * @return map with results names and their own data type.
     */
    public Map<String, String> getTypes() {
        return types;
    }

    /**
     * Return the results of the ingestion sample.
     *
     * @return map with column name as key and their values.
     */
    public List<Map<String, Object>> getResults() {
        return results;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(found);
        if (found) {
            // Null types and results are written as an empty map and a count of 0, so a found
            // response holding nulls comes back from the stream with an empty map and an empty
            // list, and no longer equals the original.
            out.writeMap(types == null ? Map.of() : types, StreamOutput::writeString, StreamOutput::writeString);
            out.writeInt(results == null ? 0 : results.size());
            if (results != null) {
                for (final Map<String, Object> r : results) {
                    out.writeGenericMap(r);
                }
            }
        }
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(ID_FIELD, id);
        builder.field(FOUND_FIELD, found);
        // Null parts are left out of the JSON, so a not-found response renders only _id and found.
        if (types != null) {
            // The cast to Object makes the call use the field(String, Object) overload rather than
            // one typed for maps.
            builder.field(TYPES_FIELD, (Object) types);
        }
        if (results != null) {
            builder.field(RESULTS_FIELD, results);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof SampleIngestionResponse)) {
            return false;
        }

        final SampleIngestionResponse other = (SampleIngestionResponse) o;
        return Objects.equals(getId(), other.getId()) &&
                Objects.equals(getFound(), other.getFound()) &&
                Objects.equals(getTypes(), other.getTypes()) &&
                Objects.equals(getResults(), other.getResults());

    }

    @Override
    public final int hashCode() {
        // The hash reads the results field directly while equals uses getResults; both give the
        // same list, so equal responses hash alike.
        return Objects.hash(getId(), getFound(), getTypes(), results);
    }
}
