/*
 * A project field that also keeps the name of the source field it was renamed from, and carries it
 * through stream serialization, equality and hashing. Built without an explicit original name, it
 * uses the field's own name. CollectorRel2 reads the original name to look up row counts when
 * costing.
 */
package io.siren.federate.core.planner.elasticsearch;

import java.io.IOException;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class RenamedField extends ProjectField {

    private final String originalFieldName;

    public RenamedField(RelDataTypeField field) {
        this(field, field.getName());
    }

    public RenamedField(RelDataTypeField field, String originalFieldname) {
        super(field);
        // A null original name is rejected with a NullPointerException.
        this.originalFieldName = Objects.requireNonNull(originalFieldname);
    }

    protected RenamedField(StreamInput input) throws IOException {
        super(input);
        // The original name is read after the parent's state, matching the order in writeTo; the
        // two must stay in step or the stream is misread.
        this.originalFieldName = input.readString();
    }

    public String getOriginalFieldName() {
        return originalFieldName;
    }

    @Override
    public boolean isCollection() {
        // A field reports itself as a collection only when its original name is _score, whatever
        // name it is projected under.
        return originalFieldName.equals("_score");
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(originalFieldName);
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            return Objects.equals(originalFieldName, ((RenamedField) o).originalFieldName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), originalFieldName);
    }
}
