/*
 * Describes a projected value produced by a script, holding the field name, a type string and the
 * script. ProjectField.writeTo writes the kind byte and the name, then doWriteTo appends the type
 * and the script, the order ProjectField.readFrom reads them back in. Both type and script must be
 * non-null at construction.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.script.Script;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A value computed by a script for each joined document, projected under a name with the given
 * type.
 */
public class ComputedProjectField extends ProjectField {

    private final String type;
    private final Script script;

    public ComputedProjectField(String name, String type, Script script) {
        super(name);
        this.type = Objects.requireNonNull(type);
        this.script = Objects.requireNonNull(script);
    }

    public String getType() {
        return type;
    }

    public Script getScript() {
        return script;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        // The type goes first because readFrom reads a string and then builds the Script from the
        // rest of the stream, so swapping these two writes breaks deserialization.
        out.writeString(type);
        script.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // This is always an object, because parseObject treats an entry as computed only when a
        // script key is present.
        builder.startObject();
        builder.field(FIELD_FIELD.getPreferredName(), getName());
        builder.field(TYPE_FIELD.getPreferredName(), type);
        builder.field(SCRIPT_FIELD.getPreferredName(), script);
        return builder.endObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComputedProjectField that = (ComputedProjectField) o;
        return getName().equals(that.getName()) && type.equals(that.type) && script.equals(that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), type, script);
    }
}
