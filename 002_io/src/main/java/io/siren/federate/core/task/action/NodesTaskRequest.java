/*
 * Adds input data ids and an output data id to the multi-node task request and copies them into
 * each per-node request. On each node, createFederateTask builds the task from them together with
 * the inherited task class, job id and collector settings. Both ids use the nullable encoding and
 * are written after the base fields in a fixed order. toString describes the request, and
 * createTask in the parent uses it as the task description.
 */
package io.siren.federate.core.task.action;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.request.OutputIdBuilder;
import io.siren.federate.core.task.TaskNodesRequest;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskFactory;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Request to execute a federate task on a number of nodes
 *
 */
public class NodesTaskRequest extends TaskNodesRequest<NodesTaskRequest>
        implements OutputIdBuilder<NodesTaskRequest> {

    /**
     * May be null; it is written with the nullable encoding.
     */
    private DataId[] inputDataIds;
    private DataId outputDataId;

    public NodesTaskRequest() {
    }

    public NodesTaskRequest(String... nodesIds) {
        super(nodesIds);
    }

    public NodesTaskRequest setInputDataIds(DataId[] dataInputs) {
        this.inputDataIds = dataInputs;
        return this;
    }

    public DataId[] getInputDataIds() {
        return inputDataIds;
    }

    @Override
    public NodesTaskRequest setOutputDataId(DataId dataOutput) {
        this.outputDataId = dataOutput;
        return this;
    }

    @Override
    public DataId getOutputDataId() {
        return outputDataId;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        // Inherited fields come first, then inputs, then output, matching writeTo.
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

    @Override
    public String toString() {
        // Needs the task class to be set. For example, job "j1" with no inputs gives
        // "NodesTaskRequest{jobId=j1, taskType=<class simple name>, inputs=null, output=...}",
        // because Arrays.toString(null) returns "null".
        return NodesTaskRequest.class.getSimpleName() + "{" +
                "jobId=" + getJobId() +
                ", taskType=" + getTaskClass().getSimpleName() +
                ", inputs=" + Arrays.toString(inputDataIds) +
                ", output=" + outputDataId +
                '}';
    }

    /**
     * Per-node request sent to each target node; it carries the data ids next to the inherited
     * fields.
     */
    public static class NodesTaskNodeRequest extends TaskNodesRequest.TaskNodeRequest {

        private DataId[] inputDataIds;
        private DataId outputDataId;

        public NodesTaskNodeRequest() {
        }

        public NodesTaskNodeRequest(NodesTaskRequest request) {
            // The parent constructor copies the job id, task class and collector settings; the
            // data ids are shared by reference.
            super(request);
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
            task.setOutputDataIds(outputDataId);
            task.setCollectorSettings(getCollectorSettings());
            return task;
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            // Reads in the same order the node writeTo writes.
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
