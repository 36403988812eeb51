package io.siren.federate.core.action.planner;

import io.siren.federate.core.action.planner.aqp.RequestContext;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

/**
 * Base of the requests that the planner runs. Each one names the indices it reads and carries the
 * planner's request context, which is sent between nodes ahead of the subclass's own fields.
 */
public abstract class PlannerRequest extends ActionRequest implements IndicesRequest.Replaceable {

    protected RequestContext requestContext;

    protected PlannerRequest() {
        this.requestContext = new RequestContext();
    }

    protected PlannerRequest(StreamInput in) throws IOException {
        super(in);
        this.requestContext = new RequestContext(in);
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    /**
     * A planner request runs as a cancellable task, so that cancelling it stops its job.
     */
    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        return new CancellableTask2(id, type, action, getDescription(), parentTaskId, headers);
    }

    @Override
    public IndicesOptions indicesOptions() {
        return IndicesOptions.strictExpandOpenAndForbidClosed();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        requestContext.writeTo(out);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PlannerRequest other && Objects.equals(requestContext, other.requestContext);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(requestContext);
    }
}
