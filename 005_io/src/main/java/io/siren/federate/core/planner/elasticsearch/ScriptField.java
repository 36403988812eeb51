/*
 * A project field whose value comes from an Elasticsearch Script. writeTo writes the script after
 * the parent's data, and the stream constructor reads it back in that same order. Equality and
 * hash code both include the script.
 */
package io.siren.federate.core.planner.elasticsearch;

import java.io.IOException;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.script.Script;

public class ScriptField extends ProjectField {

    private final Script script;

    public ScriptField(RelDataTypeField field, Script script) {
        super(field);
        this.script = script;
    }

    /**
     * The script is read after the parent's state; this must match the order in writeTo.
     */
    protected ScriptField(StreamInput input) throws IOException {
        super(input);
        this.script = new Script(input);
    }

    public Script getScript() {
        return script;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        script.writeTo(out);
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            ScriptField scriptField = (ScriptField) o;
            // Two fields with equal parent state but different scripts are unequal.
            return scriptField.script.equals(this.script);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), script);
    }
}
