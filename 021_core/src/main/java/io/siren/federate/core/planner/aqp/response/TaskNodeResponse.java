package io.siren.federate.core.planner.aqp.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * An intermediate response containing both the action response and its children
 */
public class TaskNodeResponse implements ToXContentObject {

    private final TaskNode node;
    private final List<TaskNodeResponse> children;
    /**
     * Null until TaskNode calls setResponse after the task completes. Until then, hasFailures,
     * getFailures, getStatus, getActionResponse and toXContent throw NullPointerException.
     */
    private ResponseSummary response;
    private long startTimestamp;
    private long stopTimestamp;

    /**
     * Creates a TaskNodeResponse
     *
     * @param node the task node
     */
    TaskNodeResponse(TaskNode node) {
        this.node = node;
        // Synchronized because children are added from executor threads while this response may be
        // read elsewhere.
        this.children = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Returns the task node
     *
     * @return TaskNode
     */
    public TaskNode getNode() {
        return node;
    }

    /**
     * Returns whether the action response contains failures
     *
     * @return true if the action contains failures, false otherwise
     */
    public boolean hasFailures() {
        return response.isFailed();
    }

    /**
     * Returns a list of action failures for this response
     *
     * @return list of failures
     */
    public List<Throwable> getFailures() {
        return response.getFailures();
    }

    /**
     * Sets the action response stop timestamp
     *
     * @param stopTimestamp epoch of when the action response has been received
     */
    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    /**
     * Sets the action response start timestamp
     *
     * @param startTimestamp epoch of when the action has been started
     */
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * Sets the action response
     *
     * @param response summary of the action response
     */
    void setResponse(ResponseSummary response) {
        this.response = response;
    }

    /**
     * Adds another Task node response itself containing potential children
     *
     * @param childResponse another TaskResponseTree
     */
    void addChild(TaskNodeResponse childResponse) {
        this.children.add(childResponse);
    }

    /**
     * Returns the Action Response of the current node
     *
     * @return the action response
     */
    public ActionResponse getActionResponse() {
        return response.getResponse();
    }

    /**
     * Returns children TaskResponseTrees if any
     *
     * @return child tree list.
     */
    public List<TaskNodeResponse> getChildren() {
        return children;
    }

    /**
     * Returns whether this or any of its children has failures or timed out
     *
     * @return true if failures exist in the subtree, false otherwise
     */
    public boolean hasFailureInSubtree() {
        // True as soon as this node has failures or timed out. Otherwise the answer comes from a
        // recursive check of the children.
        if (response.getFailures().isEmpty() && !response.isTimedOut()) {
            return getChildren().stream().anyMatch(TaskNodeResponse::hasFailureInSubtree);
        }
        return true;
    }

    // Returns the highest status code found in this response and its subtree
    public RestStatus getStatus() {
        // The highest numeric code wins, and ties go to the later one. For example, own 200 with
        // children 404 and 503 gives 503. A code below 200 is never returned, because OK stays.
        RestStatus status = RestStatus.OK;

        if (response.getRestStatus().getStatus() >= status.getStatus()) {
            status = response.getRestStatus();
        }

        for (TaskNodeResponse child : children) {
            RestStatus childStatus = child.getStatus();
            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }
        return status;
    }

    /**
     * get the task node response
     *
     * @return the task node response
     */
    ResponseSummary getTaskResponse() {
        return response;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(ResponseFields.TYPE, this.node.getRequest().request().getClass().getSimpleName());
        builder.field(ResponseFields.PHYSICAL_PLAN, this.node.getRelation().toString());
        builder.field(ResponseFields.REQUEST, this.node.getRequest().request().toString());
        builder = this.response.toSummaryXContent(this, builder, params);
        builder.startObject(ResponseFields.TIMESTAMP);
        // For example, start 1000 and stop 1250 give 250 ms. Timestamps that were never set both
        // stay 0, giving 0.
        long tookInMillis = this.stopTimestamp - this.startTimestamp;
        builder.humanReadableField(
                "took_in_millis", ResponseFields.TOOK, new TimeValue(tookInMillis));
        builder.field(ResponseFields.START_IN_MILLIS, this.startTimestamp);
        builder.field(ResponseFields.STOP_IN_MILLIS, this.stopTimestamp);
        builder.endObject();
        builder.field(ResponseFields.RESPONSE, response, params);
        builder.startArray(ResponseFields.CHILDREN);
        // Children are written recursively, in the order they were added.
        for (TaskNodeResponse child : children) {
            child.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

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
