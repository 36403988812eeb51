/*
 * Records the outcome of one task node in an execution tree: its stage result, its start and stop
 * times and the responses of its child nodes. It renders the whole subtree as XContent together
 * with an overall REST status. Children may be added from several threads through a synchronized
 * list. setResponse must be called before hasFailures, getFailures, hasFailure, status,
 * getActionResponse or toXContent, since each of them reads the result directly.
 */
package io.siren.federate.core.planner.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.xcontent.StatusToXContentObject;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class NodeResponse implements StatusToXContentObject {
    private final TaskNode node;
    /**
     * The synchronized wrapper keeps concurrent addChild calls from losing entries.
     */
    private final List<NodeResponse> children;
    private StageResult response;
    /**
     * Both timestamps stay 0 until their setters run; toXContent reports their difference as took.
     */
    private long startTimestamp;
    private long stopTimestamp;

    NodeResponse(TaskNode node) {
        this.node = node;
        children = Collections.synchronizedList(new ArrayList<>());
    }

    public TaskNode getNode() {
        return node;
    }

    public boolean hasFailures() {
        return response.hasFailures();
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

    void setResponse(StageResult response) {
        this.response = response;
    }

    void addChild(NodeResponse response) {
        children.add(response);
    }

    public ActionResponse getActionResponse() {
        return response.getActionResponse();
    }

    public List<NodeResponse> getChildren() {
        return children;
    }

    /**
     * Unlike hasFailures, this counts any recorded failure or a timeout, and it recurses into every
     * descendant.
     */
    public boolean hasFailure() {
        // A node counts as failed if it has a failure or timed out. Otherwise the check moves on
        // to the children, and each child applies the same test to its own subtree.
        if (response.getFailures().isEmpty() && !response.isTimedOut()) {
            return getChildren().stream().anyMatch(NodeResponse::hasFailure);
        }
        return true;
    }

    @Override
    public RestStatus status() {
        RestStatus status = RestStatus.OK;
        // Keeps the highest numeric status among this node and all its descendants, starting from
        // OK. For example, a 200 node with children at 404 and 500 reports 500.
        if (response.status().getStatus() >= status.getStatus()) {
            status = response.status();
        }
        for (var child : children) {
            var childStatus = child.status();
            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }
        return status;

    }

    StageResult getResponse() {
        return response;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(Fields.TYPE, node.getRequest().request().getClass().getSimpleName());
        builder.field(Fields.PHYSICAL_PLAN, node.getRelation().toString());
        builder.field(Fields.REQUEST, node.getRequest().request().toString());
        // The stage result may write its own fields here, and the builder it returns is the one
        // writing continues on.
        builder = response.writeXContent(this, builder, params);
        builder.startObject(Fields.TIMESTAMP);
        // For example, a start of 1000 and a stop of 1250 give a took_in_millis of 250.
        long tookInMillis = stopTimestamp - startTimestamp;
        builder.humanReadableField("took_in_millis", Fields.TOOK, new TimeValue(tookInMillis));
        builder.field(Fields.START_IN_MILLIS, startTimestamp);
        builder.field(Fields.STOP_IN_MILLIS, stopTimestamp);
        builder.endObject();
        builder.field(Fields.RESPONSE, response, params);
        builder.startArray(Fields.CHILDREN);
        // Each child is written recursively, in insertion order, as a nested object inside the
        // children array.
        for (var child : this.children) {
            child.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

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
