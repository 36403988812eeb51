/*
 * Carries suggested transforms for a request: its id, an optional version, a found flag and a list
 * of transform configurations. The stream constructor reads the fields in the order writeTo writes
 * them. toXContent renders them as one JSON object and leaves out a null version and null
 * transforms.
 */
package io.siren.federate.connector.action.request.suggest;

import io.siren.federate.connector.ingestion.transform.TransformConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class SuggestTransformResponse extends ActionResponse implements ToXContentObject {

    public static final String ID_FIELD = "_id";
    public static final String VERSION_FIELD = "_version";
    public static final String FOUND_FIELD = "found";
    public static final String TRANSFORMS_FIELD = "transforms";

    private String id;
    /**
     * May be null; the stream carries it as an optional long.
     */
    public Long version;
    private List<TransformConfiguration> transforms;

    private boolean found;

    public SuggestTransformResponse() {
    }

    /**
     * Transforms may be null; the null is kept for toXContent but goes out on the wire as an empty
     * list.
     */
    public SuggestTransformResponse(String id, Long version, final boolean found,
                                    @Nullable List<TransformConfiguration> transforms) {
        this.id = id;
        this.version = version;
        this.found = found;
        this.transforms = transforms;
    }

    public List<TransformConfiguration> getTransforms() {
        return this.transforms;
    }

    public boolean isFound() {
        return found;
    }

    public String getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public SuggestTransformResponse(StreamInput in) throws IOException {
        super(in);

        this.id = in.readString();
        this.version = in.readOptionalLong();
        this.found = in.readBoolean();
        // The list is read whatever the found flag says, matching writeTo, which always writes it.
        this.transforms = in.readCollectionAsList(TransformConfiguration::readFrom);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {

        out.writeString(this.id);
        out.writeOptionalLong(this.version);
        out.writeBoolean(this.found);
        // Null transforms are written as an empty list, so the receiving side gets an empty list
        // rather than null, and equals then tells the two objects apart.
        out.writeCollection(this.transforms == null ? Collections.emptyList() : this.transforms);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // A null version and null transforms are skipped, while _id and found are always written.
        builder.startObject();
        builder.field(ID_FIELD, id);
        if (version != null) {
            builder.field(VERSION_FIELD, version);
        }
        builder.field(FOUND_FIELD, this.found);
        if (this.transforms != null) {
            builder.field(TRANSFORMS_FIELD, this.transforms);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof SuggestTransformResponse)) {
            return false;
        }
        final SuggestTransformResponse o = (SuggestTransformResponse) other;
        // Compares id, version, transforms and the found flag, the same four values that hashCode
        // uses.
        return Objects.equals(this.getId(), o.getId()) &&
                Objects.equals(this.getVersion(), o.getVersion()) &&
                Objects.equals(this.getTransforms(), o.getTransforms()) &&
                Objects.equals(this.isFound(), o.isFound());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.getId(), this.getVersion(), this.isFound(), this.getTransforms());
    }
}
