/*
 * Holds the outcome of a sample call: the datasource id, whether it was found, and, when found, a
 * column type map and a list of row maps. The static notFound and found factories build it
 * locally, the stream constructor and writeTo move it between nodes, and toXContent renders it for
 * REST. Types and results are written only when found is true, so the reader must test the flag at
 * the same point before reading them.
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

public class SampleResponse extends ActionResponse implements ToXContentObject {

  public static final String ID_FIELD = "_id";
  public static final String FOUND_FIELD = "found";
  public static final String TYPES_FIELD = "types";
  public static final String RESULTS_FIELD = "results";

  private final String id;
  private final boolean found;
  private Map<String, String> types;
  private List<Map<String, Object>> results;

  public SampleResponse(final StreamInput in) throws IOException {
    super(in);
    this.id = in.readString();
    this.found = in.readBoolean();
    // A not found response carries nothing after the flag, so types and results stay null on the
    // receiving side.
    if (found) {
      this.types = in.readMap(StreamInput::readString, StreamInput::readString);
      // The row count precedes the rows; writeTo sends 0 when results is null, so a found response
      // with null results arrives as an empty list.
      int size = in.readInt();
      this.results = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        this.results.add(in.readGenericMap());
      }
    }
  }

  private SampleResponse(final String id, final boolean found, @Nullable final Map<String, String> types, final List<Map<String, Object>> results) {
    this.id =id;
    this.found = found;
    this.types = types;
    this.results = results;
  }

  public static SampleResponse notFound(final String id) {
    return new SampleResponse(id, false, null, null);
  }

  public static SampleResponse found(final String id, @Nullable final Map<String, String> types, final List<Map<String, Object>> results) {
    return new SampleResponse(id, true, types, results);
  }

  public String getId() {
    return id;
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

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    out.writeString(id);
    out.writeBoolean(found);
    if (found) {
      // Null types is sent as an empty map, so the receiver sees an empty map rather than null and
      // never fails on a missing value.
      out.writeMap(types == null ? Map.<String, String>of() : types, StreamOutput::writeString, StreamOutput::writeString);
      out.writeInt(results == null ? 0 : results.size());
      if (results != null) {
        for (Map<String, Object> result : results) {
          out.writeGenericMap(result);
        }
      }
    }
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject();
    builder.field(ID_FIELD, id);
    builder.field(FOUND_FIELD, found);
    // Null parts are left out, so a notFound response renders only the id and the flag, e.g.
    // {"_id":"x","found":false}.
    if (types != null) {
      builder.field(TYPES_FIELD, types);
    }
    if (results != null) {
      builder.field(RESULTS_FIELD, results);
    }
    builder.endObject();
    return builder;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof SampleResponse)) {
      return false;
    }
    SampleResponse other = (SampleResponse) o;
    return Objects.equals(getId(), other.getId()) &&
        Objects.equals(isFound(), other.isFound()) &&
        Objects.equals(getTypes(), other.getTypes()) &&
        Objects.equals(getResults(), other.getResults());
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getId(), isFound(), getTypes(), results);
  }
}
