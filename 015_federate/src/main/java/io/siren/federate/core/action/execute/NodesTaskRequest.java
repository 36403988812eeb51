/*
 * Carries a node-level task's input and output data identifiers over the transport layer, on top
 * of the job and task fields kept by the parent nodes request. For each target node a
 * NodeTaskRequest is built from the whole request, so every node receives the same inputs and
 * output. That node request's createTask builds the FederateTask through TaskFactory and passes it
 * the inputs, output and task settings. Each class writes its fields after the parent's and reads
 * them back in the same order.
 */
package io.siren.federate.core.action.execute;

import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskFactory;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class NodesTaskRequest extends FederateNodesRequest<NodesTaskRequest>
        implements OutputBuilder<NodesTaskRequest> {
    private DataId[] inputs;
    private DataId output;

    public NodesTaskRequest(String... nodesIds) {
        super(nodesIds);
    }

    public NodesTaskRequest(StreamInput in) throws IOException {
        super(in);
        // Reads in the order writeTo writes: parent fields, the optional array of named DataId
        // values, then the optional output.
        inputs = in.readOptionalArray(i -> i.readNamedWriteable(DataId.class), DataId[]::new);
        output = in.readOptionalNamedWriteable(DataId.class);
    }

    public NodesTaskRequest setInputs(DataId[] dataInputs) {
        this.inputs = dataInputs;
        return this;
    }

    public DataId[] getInputs() {
        return inputs;
    }

    @Override
    public NodesTaskRequest setOutputDataId(DataId dataOutput) {
        this.output = dataOutput;
        return this;
    }

    @Override
    public DataId getOutputDataId() {
        return output;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Named writeables let the reader rebuild each DataId's concrete type by name.
        out.writeOptionalArray((o, ds) -> o.writeNamedWriteable(ds), inputs);
        out.writeOptionalNamedWriteable(output);
    }

    @Override
    public String toString() {
        // Calls getSimpleName on the task class, so the task class must be set before this is
        // called; null inputs print as "null".
        return NodesTaskRequest.class.getSimpleName() + "{" + "jobId=" + getJobId()
                + ", taskType=" + getTaskClass().getSimpleName() + ", inputs=" + Arrays.toString(inputs) + ", output="
                + output + "}";
    }

    public static class NodeTaskRequest extends NodeRequest {
        private final DataId[] inputs;
        private final DataId output;

        public NodeTaskRequest(NodesTaskRequest request) {
            super(request);
            // Takes the parent's array reference as returned, so every node request built from one
            // request shares the same inputs.
            inputs = request.getInputs();
            output = request.getOutputDataId();
        }

        public NodeTaskRequest(StreamInput in) throws IOException {
            super(in);
            inputs = in.readOptionalArray(i -> i.readNamedWriteable(DataId.class), DataId[]::new);
            output = in.readOptionalNamedWriteable(DataId.class);
        }

        public DataId[] getInputs() {
            return inputs;
        }

        public DataId getOutput() {
            return output;
        }

        public FederateTask createTask() {
            // The task gets exactly what this node request holds, including null inputs or output
            // when none were set.
            FederateTask task = TaskFactory.createTask(getTaskClass(), getJobId());
            task.setInputs(inputs);
            task.setOutputDataId(output);
            task.setTaskSettings(getTaskSettings());
            return task;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Must match the stream constructor above: the inputs first, then the output.
            out.writeOptionalArray((o, ds) -> o.writeNamedWriteable(ds), inputs);
            out.writeOptionalNamedWriteable(output);
        }
    }
}
