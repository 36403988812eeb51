/*
 * Task response that adds optional input ids as strings and an optional output id. The stream
 * constructor reads them in the order writeTo writes them, after the base fields, and the optional
 * encoding lets null values round-trip.
 */
package io.siren.federate.core.task.action;

import io.siren.federate.core.task.TaskResponseBase;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class DataTaskResponse extends TaskResponseBase {

    private String[] inputDataIds;
    private String outputDataId;

    public DataTaskResponse() {
    }

    /**
     * The base fields are read first, then the inputs, then the output, matching writeTo.
     */
    public DataTaskResponse(StreamInput in) throws IOException {
        super(in);
        inputDataIds = in.readOptionalStringArray();
        outputDataId = in.readOptionalString();
    }

    public void setInputDataIds(String[] inputIds) {
        this.inputDataIds = inputIds;
    }

    public String[] getInputDataIds() {
        return inputDataIds;
    }

    public void setOutputDataId(String outputDataId) {
        this.outputDataId = outputDataId;
    }

    public String getOutputDataId() {
        return outputDataId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Optional writes, so a null array or id is sent as absent and read back as null.
        out.writeOptionalStringArray(inputDataIds);
        out.writeOptionalString(outputDataId);
    }

}
