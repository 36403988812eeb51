/*
 * Records the outcome of one TaskNode's run: its ActionReport, start and stop timestamps and the
 * responses of its child nodes, so that failures, timeouts and REST status can be judged over a
 * whole subtree and the tree written out as nested XContent. TaskNode creates one per node up
 * front, but the report, timestamps and children are filled in only after that node's request has
 * completed. Any method reading the report therefore assumes setResponse has already run.
 */
package io.siren.federate.core.planner.report;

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
 * Node of the sub-json tree representing the execution details of a task.
 */
public class TaskNodeResponse implements ToXContentObject {
    private final TaskNode taskNode;
    private final List<TaskNodeResponse> children;
    /**
     * Null until setResponse is called; hasFailures, getFailures, getActionResponse,
     * hasFailuresInSubtree, getRestStatus and toXContent all dereference it.
     */
    private ActionReport response;
    private long startTimestamp;
    private long stopTimestamp;

    TaskNodeResponse(TaskNode node) {
        this.taskNode = node;
        // A synchronized list, so concurrent addChild calls cannot corrupt it.
        this.children = Collections.synchronizedList(new ArrayList<>());
    }

    public TaskNode getTaskNode() {
        return taskNode;
    }

    public boolean hasFailures() {
        return this.response.isFailed();
    }

    public List<Throwable> getFailures() {
        return this.response.getFailures();
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    void setResponse(ActionReport response) {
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
     * @return TRUE if the current {@link TaskNodeResponse} or one of its subtree has failures or timed out
     */
    public boolean hasFailuresInSubtree() {
        // A node counts as failed if its own report lists failures or has timed out. Only a clean
        // node looks at its children, recursing depth-first; anyMatch stops at the first failing
        // branch.
        if (response.getFailures().isEmpty() && !response.isTimedOut()) {
            return getChildren().stream().anyMatch(TaskNodeResponse::hasFailuresInSubtree);
        } else {
            return true;
        }
    }

    public RestStatus getRestStatus() {
        RestStatus status = RestStatus.OK;
        // Keeps the numerically highest status code found in the subtree; because of >=, a later
        // equal code replaces an earlier one. For example, own 200 with children 404 and 503 gives
        // 503, and a tree of all 200s stays OK.
        if (response.getStatus().getStatus() >= status.getStatus()) {
            status = response.getStatus();
        }

        for (TaskNodeResponse child : children) {
            RestStatus childStatus = child.getRestStatus();
            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }
        return status;
    }

    ActionReport getResponse() {
        return response;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(ResponseKeys.TYPE, taskNode.getRequest().request().getClass().getSimpleName());
        builder.field(ResponseKeys.PHYSICAL_PLAN, taskNode.getRel().toString());
        builder.field(ResponseKeys.REQUEST, taskNode.getRequest().request().toString());

        // delegate response to specialisation requiring specific rendering
        builder = response.writeSummary(this, builder, params);

        builder.startObject(ResponseKeys.TIMESTAMP);
        // Elapsed time is stop minus start, e.g. start 1000 and stop 1250 give 250 ms. Both fields
        // stay 0 if never set, which gives 0.
        long tookInMillis = stopTimestamp - startTimestamp;
        builder.humanReadableField("took_in_millis", ResponseKeys.TOOK, new TimeValue(tookInMillis));
        builder.field(ResponseKeys.START_IN_MILLIS, startTimestamp);
        builder.field(ResponseKeys.STOP_IN_MILLIS, stopTimestamp);
        builder.endObject();

        // delegate response to specialisation requiring specific rendering
        builder.field(ResponseKeys.RESPONSE, response, params);

        // Each child is written recursively into the same builder, so the JSON nests as deep as
        // the task tree.
        builder.startArray(ResponseKeys.CHILDREN);
        for (TaskNodeResponse child : children) {
            child.toXContent(builder, params);
        }
        builder.endArray();

        builder.endObject();
        return builder;
    }

    public static final class ResponseKeys {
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
