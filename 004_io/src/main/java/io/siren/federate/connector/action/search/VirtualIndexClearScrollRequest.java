/*
 * Holds a ClearScrollRequest inside its own action request, which gets its own task and action
 * name. The wrapper adds no fields. Validation, serialization and toString all delegate to the
 * inner request, and the stream form is the base ActionRequest header followed by the inner
 * request.
 */
package io.siren.federate.connector.action.search;

import io.siren.federate.core.action.task.FederateCancellableNodeTask;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

/**
 * Wraps a ClearScrollRequest so it can travel as its own action with a FederateCancellableNodeTask.
 */
public class VirtualIndexClearScrollRequest extends ActionRequest {

    /**
     * Never reassigned after construction. The no-arg and stream constructors fill it with a
     * WildcardClearScrollRequest, and the third keeps the caller's request as given.
     */
    private final ClearScrollRequest request;

    public VirtualIndexClearScrollRequest() {
        request = new org.elasticsearch.action.search.WildcardClearScrollRequest();
    }

    public VirtualIndexClearScrollRequest(StreamInput in) throws IOException {
        // The parent's fields must be read first, because writeTo writes them before the inner
        // request.
        super(in);
        // the inner request is read through the plugin's own ClearScrollRequest subclass
        request = new org.elasticsearch.action.search.WildcardClearScrollRequest(in);
    }

    public VirtualIndexClearScrollRequest(ClearScrollRequest innerRequest) {
        request = innerRequest;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId,
                           Map<String, String> headers) {
        // The task description is this wrapper's toString, which embeds the inner request's
        // toString.
        return new FederateCancellableNodeTask(id, type, action, this.toString(), parentTaskId, headers);
    }

    public ClearScrollRequest getInnerRequest() {
        return request;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Validation errors are exactly those of the inner request.
        return request.validate();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Written after the base header, in the order the stream constructor reads it back.
        request.writeTo(out);
    }

    @Override
    public String toString() {
        return String.format("VirtualIndexClearScrollRequest{%s}", request);
    }
}
