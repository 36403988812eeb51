/*
 * Broadcast request that adds the ids of a task's input data and output data to the shared
 * broadcast fields. Each shard gets a BroadcastExecuteShardRequest built from the parent request.
 * The shard request's toTask turns it into a runnable Task2 through TaskFactory, passing along the
 * task class, job id, inputs, output and task settings. Both classes write their extra fields
 * after the superclass's fields and read them back in the same order.
 */
package io.siren.federate.core.action.task.execute;

import java.io.IOException;

import io.siren.federate.core.action.support.DataIoAware;
import io.siren.federate.core.action.task.FederateBroadcastRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskFactory;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

public class BroadcastExecuteRequest extends FederateBroadcastRequest<BroadcastExecuteRequest> implements DataIoAware<BroadcastExecuteRequest> {

	private DataId[] dataInputs;
	private DataId dataOutput;
	
	public BroadcastExecuteRequest(String... indices) {
		super(indices);
	}

	public BroadcastExecuteRequest(StreamInput in) throws IOException {
		super(in);
		
		// DataId is read as a named writeable, so the stream must have a registry that knows the
		// concrete DataId types. A null array or null output is allowed.
		dataInputs = in.readOptionalArray(reader -> reader.readNamedWriteable(DataId.class), DataId[]::new);		
		dataOutput = in.readOptionalNamedWriteable(DataId.class);		
	}
	
	public BroadcastExecuteRequest setDataInputs(DataId[] inputDataIds) {
		this.dataInputs = inputDataIds;
		return this;
	}
	
	public DataId[] getDataInputs() {
		return this.dataInputs;
	}
	
	@Override
	public BroadcastExecuteRequest setDataOutput(DataId dataOutput) {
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
	
	public static class BroadcastExecuteShardRequest extends ShardRequest {

		private final DataId[] dataInputs;
		private final DataId dataOutput;
		
		public BroadcastExecuteShardRequest(ShardId shardId, BroadcastExecuteRequest request) {
			super(shardId, request);
			
			// Copies the references from the parent request, so the shard request shares the same
			// input array.
			this.dataInputs = request.getDataInputs();
			this.dataOutput = request.getDataOutput();			
		}

		public BroadcastExecuteShardRequest(StreamInput in) throws IOException {
			super(in);
			
			this.dataInputs = in.readOptionalArray(reader -> reader.readNamedWriteable(DataId.class), DataId[]::new);
			this.dataOutput = in.readOptionalNamedWriteable(DataId.class);
		}
		
		public DataId[] getDataInputs() {
			return dataInputs;
		}
		
		public DataId getDataOutput() {
			return dataOutput;
		}
		
		/**
		 * Builds a new task on each call. The task's type comes from the class carried by the
		 * request, and the inputs and output stay null if they were never set.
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
