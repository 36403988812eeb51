/*
 * Holds the result of one ActionNode: the wrapped response, its timings and the child responses,
 * forming a tree that mirrors the action tree. Questions about failures, timeouts and status are
 * answered through the ActionResponseWrapper, recursing into children for timeouts and status.
 * toXContent writes the whole tree as nested JSON objects. setResponse must be called before any
 * of these methods, because each one reads the wrapper.
 */
package io.siren.federate.core.planner.execution;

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

public class ActionNodeResponse implements ToXContentObject {

    private final ActionNode node;

    // response
    private final List<ActionNodeResponse> children;
    private ActionResponseWrapper response;
    private long startMillis;
    private long stopMillis;



    ActionNodeResponse(ActionNode node) {
        this.node = node;
        // Synchronized because child responses are added from executor threads.
        this.children = Collections.synchronizedList(new ArrayList<>());
    }

    public ActionNode getNode() {
        return node;
    }

    public boolean hasFailures() {
        return response.hasFailures();
    }

    public List<Throwable> getFailures() {
        return response.getFailures();
    }

    public void setStopMillis(long stopTimestamp) {
        this.stopMillis = stopTimestamp;
    }

    public void setStartMillis(long startTimestamp) {
        this.startMillis = startTimestamp;
    }

    void setResponse(ActionResponseWrapper response) {
        this.response = response;
    }

    void addChild(ActionNodeResponse childResponse) {
        children.add(childResponse);
    }

    public ActionResponse getActionResponse() {
        return response.getResponse();
    }

    public List<ActionNodeResponse> getChildren() {
        return children;
    }

    /**
     * Only timeouts count here, not shard or node failures. The result is true if this node or any
     * descendant timed out.
     */
    public boolean hasFailuresInTree() {
        if (response.isTimedOut()) {
            return true;
        }
        return this.getChildren().stream().anyMatch(childrenNodeResponse -> childrenNodeResponse.hasFailuresInTree());
    }

    /**
     * Picks the numerically highest status code across this node and all its descendants. For
     * example, a node with 200 and a child with 503 yields 503, and a node returning 404 over
     * children returning 200 stays 404.
     */
    public RestStatus status() {
        RestStatus status = RestStatus.OK;
        if (response.status().getStatus() >= status.getStatus()) {
            status = response.status();
        }
        for (ActionNodeResponse child : children) {
            RestStatus childStatus = child.status();
            if (childStatus.getStatus() >= status.getStatus()) {
                status = childStatus;
            }
        }
        return status;
    }

    ActionResponseWrapper getResponseWrapper() {
        return response;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // The type field is the simple class name of the request, followed by the physical plan
        // and the request's text.
        builder.field(ResponseFields.TYPE, node.getRequestBuilder().request().getClass().getSimpleName());
        builder.field(ResponseFields.PHYSICAL_PLAN, node.getRelNode().toString());
        builder.field(ResponseFields.REQUEST, node.getRequestBuilder().request().toString());
        builder = response.writeSummary(this, builder, params);
        builder.startObject(ResponseFields.TIMESTAMP);
        // The duration is stop minus start, both in milliseconds as set from TimedResponse.
        long tookInMillis = stopMillis - startMillis;
        builder.humanReadableField("took_in_millis", ResponseFields.TOOK, TimeValue.timeValueMillis(tookInMillis));
        builder.field(ResponseFields.START_IN_MILLIS, startMillis);
        builder.field(ResponseFields.STOP_IN_MILLIS, stopMillis);
        builder.endObject();
        builder.field(ResponseFields.RESPONSE, response, params);
        builder.startArray(ResponseFields.CHILDREN);
        for (ActionNodeResponse child : children) {
            child.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * Fields in action node response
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
