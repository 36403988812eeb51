/*
 * Carries a broadcast task's input and output data identifiers over the transport layer, on top of
 * the job and task fields kept by the parent request. The coordinating request is split per shard
 * by building a ShardTaskRequest from it, which takes over the inputs and output. On the receiving
 * side, createTask turns that shard request into a FederateTask through TaskFactory and hands it
 * the inputs, output and task settings. Each class writes its own fields after the parent's and
 * reads them back in the same order, so the reader and writer must change together.
 */
package io.siren.federate.core.action.execute;

import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.task.FederateBroadcastRequest;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskFactory;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

public class BroadcastTaskRequest extends FederateBroadcastRequest<BroadcastTaskRequest> implements OutputBuilder<BroadcastTaskRequest> {
    private DataId[] inputs;
    private DataId output;

    public BroadcastTaskRequest(String... indices) {
        super(indices);
    }

    public BroadcastTaskRequest(StreamInput in) throws IOException {
        super(in);
        // Reads in the order writeTo writes: parent fields, then an optional array of named DataId
        // values, then the optional output; an array written as absent comes back as null.
        inputs = in.readOptionalArray(i -> i.readNamedWriteable(DataId.class), DataId[]::new);
        output = in.readOptionalNamedWriteable(DataId.class);
    }

    public BroadcastTaskRequest setInputs(DataId[] inputDataIds) {
        this.inputs = inputDataIds;
        return this;
    }

    public DataId[] getInputs() {
        return inputs;
    }

    @Override
    public BroadcastTaskRequest setOutputDataId(DataId dataOutput) {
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
        // Each DataId goes out as a named writeable so the reader can rebuild its concrete type by
        // name.
        out.writeOptionalArray((o, ds) -> o.writeNamedWriteable(ds), inputs);
        out.writeOptionalNamedWriteable(output);
    }

    public static class ShardTaskRequest extends FederateBroadcastRequest.ShardRequest {
        private final DataId[] inputs;
        private final DataId output;

        public ShardTaskRequest(ShardId shardId, BroadcastTaskRequest request) {
            super(shardId, request);
            // Takes the parent's array reference as returned, so every shard request built from
            // one broadcast request sees the same inputs and output.
            inputs = request.getInputs();
            output = request.getOutputDataId();
        }

        public ShardTaskRequest(StreamInput in) throws IOException {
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
            // The task gets exactly what this shard request holds, so inputs or output may be null
            // when the caller never set them.
            FederateTask task = TaskFactory.createTask(getTaskClass(),
                    getJobId());
            task.setInputs(inputs);
            task.setOutputDataId(output);
            task.setTaskSettings(getTaskSettings());
            return task;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Must stay in step with the stream constructor above, which reads the inputs and then
            // the output in this order.
            out.writeOptionalArray( (o, ds) -> o.writeNamedWriteable(ds), inputs);
            out.writeOptionalNamedWriteable(output);
        }
    }
}
