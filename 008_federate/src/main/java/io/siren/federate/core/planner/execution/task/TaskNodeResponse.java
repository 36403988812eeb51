/*
 * Holds the outcome of one task node: its adapted result, its start and stop times and the
 * responses of its children. isFailed and getStatus recurse over the children, toMap hands off to
 * TaskTraces, and toXContent writes the node and its subtree as nested objects under the
 * ResponseFields keys. result stays null until TaskNode's handleResponse calls setResult, so every
 * accessor that reads it depends on that step.
 */
package io.siren.federate.core.planner.execution.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class TaskNodeResponse implements ToXContentObject {

    private final TaskNode node;
    private final List<TaskNodeResponse> children;
    private TaskResult<?> result;
    private long startTime;
    private long stopTime;

    TaskNodeResponse(TaskNode taskNode){
        this.node = taskNode;
        this.children = Collections.synchronizedList(new ArrayList<>());
    }

    public TaskNode getNode() {
        return node;
    }

    public boolean hasFailures() {
        return result.hasFailures();
    }

    public List<Throwable> getFailures() {
        return result.getFailures();
    }

    public void setStopTime(long stopTimestamp) {
        this.stopTime = stopTimestamp;
    }

    public void setStartTime(long startTimestamp) {
        this.startTime = startTimestamp;
    }

    void setResult(TaskResult<?> taskResult) {
        this.result = taskResult;
    }

    void addChild(TaskNodeResponse childResponse){
        children.add(childResponse);
    }

    public ActionResponse getActionResponse() {
        return result.getResponse();
    }

    public List<TaskNodeResponse> getChildren() {
        return children;
    }

    public boolean isFailed(){
        // A node is failed if its own result has failures or timed out, or if any descendant is
        // failed. For example, a node whose grandchild timed out counts as failed even when its
        // own request succeeded; anyMatch stops at the first failed child.
        if (result.getFailures().isEmpty() && !result.hasTimedOut()){
            return getChildren().stream().anyMatch(TaskNodeResponse::isFailed);
        }else{
            return true;
        }
    }

    public Map<String, Object> toMap(){
        return TaskTraces.toMap(this);
    }

    /**
     * Find the highest status code present in the action responses, including children's responses.
     * @return the highest status code found.
     */
    public RestStatus getStatus(){
        // Starting from OK means a lower code never wins; with >=, a later equal status replaces
        // an earlier one with the same code. Example: own 200, child 404 and grandchild 503 gives
        // 503, because each child returns the highest code in its subtree.
        RestStatus status = RestStatus.OK;
        if (this.result.getStatus().getStatus() >= status.getStatus()){
            status = this.result.getStatus();
        }
        for (TaskNodeResponse child : children){
            RestStatus childStatus = child.getStatus();
            if (childStatus.getStatus() >= status.getStatus()){
                status = childStatus;
            }
        }
        return status;
    }

    TaskResult<?> getResult() {
        return result;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(ResponseFields.TYPE, node.getRequest().request().getClass().getSimpleName());
        builder.field(ResponseFields.PHYSICAL_PLAN, node.getRelation().toString());
        builder.field(ResponseFields.REQUEST, node.getRequest().request().toString());
        builder = result.addFields(this, builder, params);
        builder.startObject(ResponseFields.TIMESTAMP);
        {
            // For example, start 1000 and stop 1250 give a took of 250 ms, written as
            // took_in_millis plus a readable took value when human output is on.
            long tookInMillis = stopTime - startTime;
            builder.humanReadableField(ResponseFields.TOOK + "_in_millis", ResponseFields.TOOK, new TimeValue(tookInMillis));
            builder.field(ResponseFields.START_IN_MILLIS, startTime);
            builder.field(ResponseFields.STOP_IN_MILLIS, stopTime);
        }
        builder.endObject();
        // The result is written as its own object under response, after addFields has added any
        // top-level fields it contributes.
        builder.field(ResponseFields.RESPONSE, result, params);
        builder.startArray(ResponseFields.CHILDREN);
        // Each child writes itself recursively inside the array, so the full subtree appears
        // nested in this object.
        for (TaskNodeResponse child : children){
            child.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * Key names used by toXContent; TaskTraces declares its own keys for the map form.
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
