/*
 * Per-node result in the task tree: holds the adapted action response, the start and stop
 * timestamps and the children's responses, and renders the whole tree as nested XContent objects.
 * TaskNode fills it in toNodeResponse before the instance is returned, so readers see the adapter
 * already set. Status and failure queries walk the subtree recursively.
 */
package io.siren.federate.core.planner.dispatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestStatus;

public class TaskNodeResponse implements ToXContentObject {
    private final TaskNode taskNode;
    /**
     * Filled with the children's responses in the order the children were added to the task node.
     */
    private final List<TaskNodeResponse> childResponses;
    private NodeResponse adapter;
    private long startTime;
    private long stopTime;

    TaskNodeResponse(TaskNode node) {
        taskNode = node;
        childResponses = Collections.synchronizedList(new ArrayList<>());
    }

    public TaskNode getNode() {
        return taskNode;
    }

    public boolean hasFailures() {
        return adapter.hasFailures();
    }

    public List<Throwable> getFailures() {
        return adapter.getFailures();
    }

    /**
     * Timestamp of when the action was stopped
     */
    public void setStopTime(long stopTimestamp) {
        this.stopTime = stopTimestamp;
    }

    /**
     * Timestamp of when the action was started
     */
    public void setStartTime(long startTimestamp) {
        this.startTime = startTimestamp;
    }

    /**
     * Set the node response associated with this task
     */
    void setResponse(NodeResponse response) {
        this.adapter = response;
    }

    /**
     * Add a child that was executed and contributed to the response
     */
    void addChild(TaskNodeResponse childResponse) {
        childResponses.add(childResponse);
    }

    public ActionResponse getActionResponse() {
        return adapter.getResponse();
    }
    public List<TaskNodeResponse> getChildren() {
        return childResponses;
    }

    /**
     * True when this node or a descendant reported failures or timed out. For example, a root with
     * one timed-out grandchild returns true.
     */
    public boolean hasFailuresInTree() {
        if (!adapter.getFailures().isEmpty() || adapter.isTimedOut()) {
            return true;
        } else {
            return getChildren().stream().anyMatch(childrenNodeResponse -> childrenNodeResponse.hasFailuresInTree());
        }
    }

    /**
     * Picks the highest status code in the subtree, starting from OK; on a tie the later node
     * wins. For example, a node with 200 whose children report 404 and 500 returns 500.
     */
    public RestStatus status() {
        RestStatus status = RestStatus.OK;
        if (adapter.status().getStatus() >= status.getStatus()) {
            status = adapter.status();
        }

        for (TaskNodeResponse child : childResponses) {
            RestStatus childStatus = child.status();

            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }

        return status;
    }

    NodeResponse getResponseAdapter() {
        return adapter;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();

        // Type and request text come from the node's request builder, so the request must still be
        // set on the node when rendering.
        builder.field(ResponseFields.TYPE, taskNode.getRequest().request().getClass().getSimpleName());
        builder.field(ResponseFields.PHYSICAL_PLAN, taskNode.getPlanRel().toString());
        builder.field(ResponseFields.REQUEST, taskNode.getRequest().request().toString());

        builder = adapter.writeSummary(this, builder, params);

        builder.startObject(ResponseFields.TIMESTAMP);

        // Duration comes from the two timestamps; for example, a start of 1000 and a stop of 1250
        // give a took of 250 ms.
        long tookInMillis = stopTime - startTime;

        // took_in_millis is always written, while the took field is emitted only when the builder
        // is in human-readable mode.
        builder.humanReadableField("took_in_millis", ResponseFields.TOOK, new TimeValue(tookInMillis));
        builder.field(ResponseFields.START_IN_MILLIS, startTime);
        builder.field(ResponseFields.STOP_IN_MILLIS, stopTime);

        builder.endObject();

        builder.field(ResponseFields.RESPONSE, adapter, params);

        builder.startArray(ResponseFields.CHILDREN);
        for (TaskNodeResponse child : childResponses) {
            // Each child writes its own complete object inside the children array, so the output
            // nests like the task tree.
            child.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * Field names used by toXContent for every node of the rendered tree.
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
