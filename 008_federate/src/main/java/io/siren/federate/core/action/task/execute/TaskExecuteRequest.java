/*
 * Task descriptor extended with the string ids of the task's input data and output data. Both are
 * optional on the wire, so either may be null. They are written after the descriptor's own fields
 * and read back in the same order.
 */
package io.siren.federate.core.action.task.execute;

import java.io.IOException;

import io.siren.federate.core.action.task.TaskDescriptor;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class TaskExecuteRequest extends TaskDescriptor {

	private String[] inputDataIds;
	private String outputDataId;

	public TaskExecuteRequest() {
	}

	public TaskExecuteRequest(StreamInput in) throws IOException {
		super(in);

		inputDataIds = in.readOptionalStringArray();
		outputDataId = in.readOptionalString();
	}

	public void setInputDataIds(String[] inputDataIds) {
		this.inputDataIds = inputDataIds;
	}

	public String[] getInputDataIds() {
		return inputDataIds;
	}	

	public void setOutputDataId(String outputDataId) {
		this.outputDataId = outputDataId;
	}

	public String getOutputDataId() {
		return this.outputDataId;
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		super.writeTo(out);

		out.writeOptionalStringArray(inputDataIds);
		out.writeOptionalString(outputDataId);
	}
	
	
}
