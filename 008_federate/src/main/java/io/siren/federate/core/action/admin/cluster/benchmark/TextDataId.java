/*
 * Identifies a data entry by one string, which serves as both its namespace and its identifier and
 * is serialized as that single string under the writeable name text_data_id. Equality and hash
 * code depend only on that string. Two instances built from the same benchmark id therefore match,
 * which lets separately built ids refer to one entry.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;
import java.util.Objects;

import io.siren.federate.core.io.cache.DataId;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class TextDataId implements DataId, ToXContentFragment {
    public static final String WRITEABLE_NAME = "text_data_id";

    private final String uid;

    public TextDataId(String uid) {
        this.uid = uid;
    }

    public TextDataId(StreamInput in) throws IOException {
        uid = in.readString();
    }

    @Override
    public String getNamespace() {
        return uid;
    }

    @Override
    public String getIdentifier() {
        return uid;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || !(other instanceof TextDataId)) {
            return false;
        }

        TextDataId that = (TextDataId) other;

        return Objects.equals(uid, that.uid);
    }

    @Override
    public String toString() {
        return uid;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Writes a bare value rather than a field, so it must be called where the builder expects
        // a value.
        return builder.value(toString());
    }

    @Override
    public String getWriteableName() {
        return WRITEABLE_NAME;
    }
}
