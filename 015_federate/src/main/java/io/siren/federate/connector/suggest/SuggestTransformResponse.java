/*
 * Carries the answer to a transform suggestion: the id asked about, whether it was found, and a
 * list of transform configurations that may be null. The stream fields are written and read in the
 * order id, found, transforms, and both sides must keep that order. As JSON it renders an object
 * with "_id", "found" and, only when the list is not null, "transforms".
 */
package io.siren.federate.connector.suggest;

import io.siren.federate.connector.ingestion.transform.TransformConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class SuggestTransformResponse extends ActionResponse implements ToXContentObject {

  public static final String ID_FIELD = "_id";
  public static final String FOUND_FIELD = "found";
  public static final String TRANSFORMS_FIELD = "transforms";

  private final String id;
  private final List<TransformConfiguration> transforms;
  private final boolean found;

  public SuggestTransformResponse(final StreamInput in) throws IOException {
    super(in);
    this.id = in.readString();
    this.found = in.readBoolean();
    this.transforms = in.readCollectionAsList(TransformConfiguration::readFrom);
  }

  public SuggestTransformResponse(final String id, final boolean found, @Nullable final List<TransformConfiguration> transforms) {
    this.id = id;
    this.found = found;
    this.transforms = transforms;
  }

  public List<TransformConfiguration> getTransforms() {
    return transforms;
  }

  public boolean isFound() {
    return found;
  }

  public String getId() {
    return id;
  }

  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(id);
    out.writeBoolean(found);
    // A null list is sent as an empty one, so a response read back from the stream holds an empty
    // list where the sender held null.
    out.writeCollection(transforms == null ? Collections.emptyList() : transforms);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject();
    builder.field(ID_FIELD, id);
    builder.field(FOUND_FIELD, found);
    // A null list omits the field instead of writing a null value.
    if (transforms != null) {
      builder.field(TRANSFORMS_FIELD, transforms);
    }
    return builder.endObject();
  }

  @Override
  public final boolean equals(final Object other){
    if (!(other instanceof SuggestTransformResponse)) {
      return false;
    }
    SuggestTransformResponse o = (SuggestTransformResponse) other;
    // Lists compare by order and content, so the same transforms in a different order make two
    // responses unequal.
    return Objects.equals(getId(),o.getId())
            && Objects.equals(getTransforms(), o.getTransforms())
            && Objects.equals(isFound(), o.isFound());
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getId(), isFound(), getTransforms());
  }
}
