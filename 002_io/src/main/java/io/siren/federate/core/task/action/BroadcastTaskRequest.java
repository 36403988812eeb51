/*
 * Adds input data ids and one output data id to the broadcast task request and passes them on to
 * each shard request. On the shard, createFederateTask builds the task from them together with the
 * inherited task class, job id and collector settings. Both ids may be null on the wire, and they
 * are written after the base fields and read back in the same order.
 */
package io.siren.federate.core.task.action;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.request.OutputIdBuilder;
import io.siren.federate.core.task.BroadcastTaskRequestBase;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskFactory;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

public class BroadcastTaskRequest extends BroadcastTaskRequestBase<BroadcastTaskRequest>
        implements OutputIdBuilder<BroadcastTaskRequest> {

    /**
     * May be null or empty; it is written with the nullable encoding.
     */
    private DataId[] inputDataIds;
    private DataId outputDataId;

    public BroadcastTaskRequest() {
    }

    public BroadcastTaskRequest(String... indices) {
        super(indices);
    }

    public BroadcastTaskRequest setInputDataIds(DataId[] inputDataIds) {
        this.inputDataIds = inputDataIds;
        return this;
    }

    public DataId[] getInputDataIds() {
        return inputDataIds;
    }

    @Override
    public BroadcastTaskRequest setOutputDataId(DataId dataOutput) {
        this.outputDataId = dataOutput;
        return this;
    }

    @Override
    public DataId getOutputDataId() {
        return outputDataId;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        // The base fields come first, so the order must match writeTo.
        super.readFrom(in);
        inputDataIds = DataId.readNullableDataIds(in);
        outputDataId = DataId.readNullableDataId(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        DataId.writeNullableDataIds(out, inputDataIds);
        DataId.writeNullableDataId(out, outputDataId);
    }

    /**
     * Per-shard copy of the data ids, built from the broadcast request for each target shard.
     */
    public static class BroadcastTaskShardRequest extends BroadcastTaskRequestBase.BroadcastTaskShardRequestBase {

        private DataId[] inputDataIds;
        private DataId outputDataId;

        public BroadcastTaskShardRequest() {
        }

        public BroadcastTaskShardRequest(ShardId shardId, BroadcastTaskRequest request) {
            super(shardId, request);
            // The shard request holds the same array reference as the broadcast request.
            this.inputDataIds = request.getInputDataIds();
            this.outputDataId = request.getOutputDataId();
        }

        public DataId[] getInputDataIds() {
            return inputDataIds;
        }

        public DataId getOutputDataId() {
            return outputDataId;
        }

        /**
         * The task is created first and then given the inputs, the output and the collector
         * settings, in that order.
         */
        public FederateTask createFederateTask() {
            FederateTask task = TaskFactory.create(getTaskClass(), getJobId());
            task.setInputDataIds(inputDataIds);
            // The single output id is passed to setOutputDataIds.
            task.setOutputDataIds(outputDataId);
            task.setCollectorSettings(getCollectorSettings());
            return task;
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            // Reads in the same order the shard writeTo writes.
            super.readFrom(in);
            inputDataIds = DataId.readNullableDataIds(in);
            outputDataId = DataId.readNullableDataId(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            DataId.writeNullableDataIds(out, inputDataIds);
            DataId.writeNullableDataId(out, outputDataId);
        }
    }

}
