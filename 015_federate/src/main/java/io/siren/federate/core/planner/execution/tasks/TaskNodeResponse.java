/*
 * Holds the outcome of one TaskNode and, through child responses, of its subtree, and renders it
 * as XContent. The adapter, set after the node's request completes, is the source of failures,
 * truncation, status and the action response. Most accessors dereference it, so they must not be
 * called before setAdapter. status and isTruncated fold the children in; toXContent writes request
 * details, timings and the nested children.
 */
package io.siren.federate.core.planner.execution.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.xcontent.StatusToXContentObject;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class TaskNodeResponse implements StatusToXContentObject {

    private final TaskNode node;

    /**
     * Synchronized because child responses are appended from executor threads.
     */
    private final List<TaskNodeResponse> childResponses;

    private ResponseAdapter<?> adapter;

    private long startTimestamp;

    private long stopTimestamp;

    /**
     * Package-private, so only code in this package, such as TaskNode, creates responses.
     */
    TaskNodeResponse(TaskNode node) {
        this.node = node;
        this.childResponses = Collections.synchronizedList(new ArrayList<>());
    }

    public TaskNode getNode() { return node; }

    /**
     * Looks only at this node's own adapter, not at the children.
     */
    public boolean hasFailures() { return adapter.hasFailures(); }

    public List<Throwable> getFailures() { return adapter.getFailures(); }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    void setAdapter(ResponseAdapter<?> adapter) {
        this.adapter = adapter;
    }

    void addChildResponse(TaskNodeResponse childResponse) {
        this.childResponses.add(childResponse);
    }

    public ActionResponse getActionResponse() { return adapter.getResponse(); }

    public List<TaskNodeResponse> getChildResponses() { return childResponses; }

    /**
     * Recursively check if the result is truncated.
     * A response with failures is treated as truncated.
     *
     * @return A boolean indicates whether the task node or any of its child task nodes has been truncated.
     */
    public boolean isTruncated() {
        // Example: a node with no failures, not truncated, but with one truncated child returns
        // true. A clean leaf runs anyMatch on an empty stream and returns false.
        if (adapter.getFailures().isEmpty() && ! adapter.isTruncated()) {
            return getChildResponses().stream().anyMatch(TaskNodeResponse::isTruncated);
        }
        return true;
    }

    public Map<String, Object> toMap() {
        return ResponseMapper.map(this);
    }

    @Override
    public RestStatus status() {
        RestStatus status = RestStatus.OK;
        // Keeps the highest numeric status across the node and all descendants, later ones winning
        // ties. Example: node 200, children 404 and 500 give 500. A code below 200 never replaces
        // OK.
        if (adapter.status().getStatus() >= status.getStatus()) {
            status = adapter.status();
        }
        for (TaskNodeResponse child: childResponses) {
            RestStatus childStatus = child.status();
            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }
        return status;
    }

    ResponseAdapter<?> getAdapter() { return adapter; }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();

        // Needs the node's request builder to be set, because its request supplies the type and
        // request fields.
        builder.field(Fields.TYPE,
                node.getRequestBuilder().request().getClass().getSimpleName());
        builder.field(Fields.PHYSICAL_PLAN,
                node.getPhysicalRelation().toString());
        builder.field(Fields.REQUEST,
                node.getRequestBuilder().request().toString());

        builder = adapter.toXContent(this, builder, params);

        builder.startObject(Fields.TIMESTAMP);
        // Both timestamps default to 0, so if they were never set, took is 0.
        long tookInMillis = stopTimestamp - startTimestamp;
        builder.humanReadableField("took_in_millis", Fields.TOOK, new TimeValue(tookInMillis));
        builder.field(Fields.START_IN_MILLIS, startTimestamp);
        builder.field(Fields.STOP_IN_MILLIS, stopTimestamp);
        builder.endObject();

        // The adapter is also written as the response field, after adapter.toXContent has added
        // its own fields to this object.
        builder.field(Fields.RESPONSE, adapter, params);

        builder.startArray(Fields.CHILDREN);
        // Each child writes a complete object of its own, making the output mirror the task tree.
        for (TaskNodeResponse child: childResponses) {
            child.toXContent(builder, params);
        }
        builder.endArray();

        builder.endObject();
        return builder;
    }

    /**
     * Key names used in the XContent output of toXContent.
     */
    public static final class Fields {
        public static final String TYPE = "type";

        public static final String PHYSICAL_PLAN = "physical_plan";

        public static final String REQUEST = "request";

        public static final String RESPONSE = "response";

        public static final String CHILDREN = "children";

        public static final String TIMESTAMP = "timestamp";

        public static final String TOOK = "took";

        public static final String START_IN_MILLIS = "start_in_millis";

        public static final String STOP_IN_MILLIS = "stop_in_millis";
    }
}
