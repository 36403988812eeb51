package io.siren.federate.core.action.context;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Identifies the federate job a request belongs to: the job id, the name of the federate
 * instance and the node that runs it. It travels with the request between nodes.
 */
public class FederateContext implements Writeable {

    private final String jobId;
    private final String federateName;
    private final String nodeId;

    public FederateContext(StreamInput in) throws IOException {
        this.jobId = in.readString();
        this.federateName = in.readOptionalString();
        this.nodeId = in.readOptionalString();
    }

    public String getJobId() {
        return jobId;
    }

    public String getFederateName() {
        return federateName;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(jobId);
        out.writeOptionalString(federateName);
        out.writeOptionalString(nodeId);
    }
}
