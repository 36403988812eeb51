package io.siren.federate.core.action.support.nodes;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.transport.TransportRequest;

/**
 * Request that a job action sends to each of its nodes. The node prepares it before the operation
 * and releases it after.
 */
public abstract class BaseJobNodeRequest extends TransportRequest {

    protected BaseJobNodeRequest() {
    }

    /**
     * Reads what {@link TransportRequest#writeTo} writes; subclasses read their own fields after.
     */
    public void readFrom(StreamInput in) throws IOException {
        setParentTask(TaskId.readFromStream(in));
    }

    /**
     * Called on the node before the operation runs.
     */
    public void prepare() {
    }

    /**
     * Called on the node once the operation is done, whatever its outcome.
     */
    public void release() {
    }
}
