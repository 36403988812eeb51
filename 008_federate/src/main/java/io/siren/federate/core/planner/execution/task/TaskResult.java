package io.siren.federate.core.planner.execution.task;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The outcome of the action a task node ran, whatever the type of its response: the failures,
 * whether it timed out, and the status it maps to. As XContent it is a summary of the response.
 */
public interface TaskResult<R extends ActionResponse> extends ToXContentObject {

    R getResponse();

    List<Throwable> getFailures();

    default boolean hasFailures() {
        return getFailures().isEmpty() == false;
    }

    boolean hasTimedOut();

    RestStatus getStatus();

    /**
     * Adds the status of the task node, whether it timed out and its failures to the object of
     * the node that the builder is writing.
     */
    default XContentBuilder addFields(TaskNodeResponse nodeResponse, XContentBuilder builder, Params params) throws IOException {
        builder.field("status", getStatus().name());
        builder.field("timed_out", hasTimedOut());
        if (hasFailures()) {
            builder.startArray("failures");
            for (Throwable failure : getFailures()) {
                builder.value(failure.getMessage());
            }
            builder.endArray();
        }
        return builder;
    }
}
