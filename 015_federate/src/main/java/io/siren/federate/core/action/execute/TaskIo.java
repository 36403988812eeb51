/*
 * Extends TaskSpec with input and output data ids held as plain strings, both optional, and writes
 * them after the parent's fields in the same order the stream constructor reads them back.
 */
package io.siren.federate.core.action.execute;

import io.siren.federate.core.action.task.TaskSpec;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class TaskIo extends TaskSpec {
    private String[] inputs;
    private String output;

    public TaskIo() {
    }

    public TaskIo(StreamInput in) throws IOException {
        super(in);
        // A null array or string was written as absent and comes back as null.
        inputs = in.readOptionalStringArray();
        output = in.readOptionalString();
    }

    public void setInputs(String[] inputDataIds) {
        this.inputs = inputDataIds;
    }

    public String[] getInputs() {
        return inputs;
    }

    public void setOutput(String outputDataId) {
        this.output = outputDataId;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalStringArray(inputs);
        out.writeOptionalString(output);
    }
}
