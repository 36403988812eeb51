/*
 * Holds one task node's outcome: its summarized Elasticsearch response, its start and stop times,
 * and its children's responses, forming a tree that mirrors the task nodes. The summary must be
 * set before any failure, status, response or output method is called, since they all read it.
 * status and toXContent walk the tree recursively to report the highest status and to render each
 * node as a nested object.
 */
package io.siren.federate.core.planner.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.common.xcontent.StatusToXContentObject;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestStatus;

public class TaskNodeResponse implements StatusToXContentObject {

    /**
     * Back-reference used by toXContent for the request type, the relation text and the request
     * text.
     */
    private final TaskNode node;
    private final List<TaskNodeResponse> children;
    private ResponseSummary response;
    private long startTimestamp;
    private long stopTimestamp;

    /**
     * Package-private because TaskNode creates the single response for each node in its own
     * constructor.
     */
    TaskNodeResponse(TaskNode node) {
        this.node = node;
        // Each add and get call is synchronized on the list.
        this.children = Collections.synchronizedList(new ArrayList<>());
    }

    public TaskNode getNode() {
        return node;
    }

    /**
     * Covers only this node's own summary. Descendants are checked by hasFailuresInTree.
     */
    public boolean hasFailures() {
        return response.hasFailure();
    }

    public List<Throwable> getFailures() {
        return response.getFailures();
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    void setResponse(ResponseSummary response) {
        this.response = response;
    }

    void addChild(TaskNodeResponse childResponse) {
        children.add(childResponse);
    }

    public ActionResponse getActionResponse() {
        return response.getResponse();
    }

    public List<TaskNodeResponse> getChildren() {
        return children;
    }

    /**
     * This reports truncation, not hasFailures: it is true if this response or any descendant
     * response has failures or timed out, and it stops at the first match.
     */
    public boolean hasFailuresInTree() {
        if (!response.getFailures().isEmpty() || response.isTimedOut()) {
            return true;
        }
        return getChildren()
                .stream()
                .anyMatch((childrenNodeResponse) -> childrenNodeResponse.hasFailuresInTree());
    }

    @Override
    public RestStatus status() {
        // Starts at OK and keeps the highest numeric status found; on a tie, the later one wins.
        // For example, an own status of 200 with children at 404 and 503 gives 503.
        RestStatus status = RestStatus.OK;
        if (response.status().getStatus() >= status.getStatus()) {
            status = response.status();
        }
        for (TaskNodeResponse child : children) {
            // Recursive, so a status deep in the tree can raise the status of the root.
            RestStatus childStatus = child.status();
            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }
        return status;
    }

    ResponseSummary getResponse() {
        return response;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // Requires the node's request builder, since both the type and the request text are read
        // from it.
        builder.field(ResponseFields.TYPE, node.getRequest().request().getClass().getSimpleName());
        builder.field(ResponseFields.PHYSICAL_PLAN, node.getRelation().toString());
        builder.field(ResponseFields.REQUEST, node.getRequest().request().toString());
        // Fields below are specific to the wrapped ES response object:
        builder = response.writeSummary(this, builder, params);
        // Timestamp
        builder.startObject(ResponseFields.TIMESTAMP);
        // For example, a start of 1000 and a stop of 1250 give 250. took_in_millis is always
        // written, and the human-readable took field is added only when the builder is in
        // human-readable mode.
        long tookInMillis = stopTimestamp - startTimestamp;
        builder.humanReadableField(
                ResponseFields.TOOK + "_in_millis",
                ResponseFields.TOOK,
                new TimeValue(tookInMillis)
        );
        builder.field(ResponseFields.START_IN_MILLIS, startTimestamp);
        builder.field(ResponseFields.STOP_IN_MILLIS, stopTimestamp);
        builder.endObject();
        // Full raw response
        builder.field(ResponseFields.RESPONSE, response, params);
        // Collect children nodes as arrays
        builder.startArray(ResponseFields.CHILDREN);
        for (TaskNodeResponse child : children) {
            child.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * Field names of the object written by toXContent. The took field also gets a _in_millis
     * variant.
     */
    public static final class ResponseFields {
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
