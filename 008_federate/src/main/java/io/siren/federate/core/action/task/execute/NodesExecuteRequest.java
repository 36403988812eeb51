/*
 * Node-level request that carries a task's input data ids and output data id alongside the shared
 * node request fields. A NodesExecuteNodeRequest is built from it for each node. That class's
 * toTask creates a Task2 through TaskFactory from the task class and job id, then sets the inputs,
 * output and task settings. In both classes the extra fields are written after the superclass's
 * fields and read back in the same order.
 */
package io.siren.federate.core.action.task.execute;

import java.io.IOException;
import java.util.Arrays;

import io.siren.federate.core.action.support.DataIoAware;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskFactory;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class NodesExecuteRequest extends FederateNodesRequest<NodesExecuteRequest> implements DataIoAware<NodesExecuteRequest> {

	private DataId[] dataInputs;
	private DataId dataOutput;

	public NodesExecuteRequest(String... nodeIds) {
		super(nodeIds);
	}

	public NodesExecuteRequest(StreamInput in) throws IOException {
		super(in);

		// Reading mirrors writeTo: an optional array of named-writeable DataId values, then an
		// optional DataId, so nulls survive the round trip.
		dataInputs = in.readOptionalArray(reader -> reader.readNamedWriteable(DataId.class), DataId[]::new);		
		dataOutput = in.readOptionalNamedWriteable(DataId.class);		
	}
	
	public NodesExecuteRequest setDataInputs(DataId[] inputDataIds) {
		this.dataInputs = inputDataIds;
		return this;
	}
	
	public DataId[] getDataInputs() {
		return this.dataInputs;
	}
	
	@Override
	public NodesExecuteRequest setDataOutput(DataId dataOutput) {
		this.dataOutput = dataOutput;
		return this;
	}
	
	@Override
	public DataId getDataOutput() {
		return dataOutput;
	}
	
	@Override
	public void writeTo(StreamOutput out) throws IOException {
		super.writeTo(out);
		
		out.writeOptionalArray((output, value) -> output.writeNamedWriteable(value), dataInputs);
		out.writeOptionalNamedWriteable(dataOutput);
	}
	
	@Override
	public String toString() {
		// Summarizes the job id, the task class's simple name, the inputs and the output; a null
		// input array prints as null.
		return NodesExecuteRequest.class.getSimpleName() + 
				"{" +
				"jobId=" + getJobId() + 
				", taskType=" + super.getTaskClass().getSimpleName() +
				", inputs=" + Arrays.toString(dataInputs) +
				", output=" + dataOutput +
				"}";		
	}
	
	public static class NodesExecuteNodeRequest extends NodeRequest {

		private final DataId[] dataInputs;
		private final DataId dataOutput;
		
		public NodesExecuteNodeRequest(NodesExecuteRequest request) {
			super(request);
			
			// Takes the parent's references, so node requests built from the same request share
			// one input array.
			this.dataInputs = request.getDataInputs();
			this.dataOutput = request.getDataOutput();			
		}

		public NodesExecuteNodeRequest(StreamInput in) throws IOException {
			super(in);
			
			this.dataInputs = in.readOptionalArray(reader -> reader.readNamedWriteable(DataId.class), DataId[]::new);
			this.dataOutput = in.readOptionalNamedWriteable(DataId.class);
		}

		/**
		 * Returning null reports no validation errors for the node request.
		 */
		public ActionRequestValidationException validate() {
			return null;
		}
		
		public DataId[] getDataInputs() {
			return this.dataInputs;
		}
		
		public DataId getDataOutput() {
			return dataOutput;
		}
		
		/**
		 * Each call creates a new task. The settings come from the superclass, so the task sees
		 * the same settings the request carried.
		 */
		public Task2 toTask() {
			Task2 task = TaskFactory.create(super.getTaskClass(), getJobId());
			task.setDataInputs(dataInputs);
			task.setDataOutput(dataOutput);
			task.setTaskSettings(super.getTaskSettings());
			return task;
		}
		
		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			
			out.writeOptionalArray((output, value) -> output.writeNamedWriteable(value), dataInputs);
			out.writeOptionalNamedWriteable(dataOutput);
		}		
	}
}
