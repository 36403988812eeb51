/*
 * Turns a tree of stage nodes into nested maps. Each stage's task is traced, and below it only the
 * task responses whose subtree holds a failure or time-out. buildTrace starts the recursion.
 * fillStageTrace walks the stage tree and hands each stage's task response tree to fillTaskTrace.
 * fillTaskTrace records the request type, a time-out flag and failures rendered as JSON maps.
 */
package io.siren.federate.core.planner.aqp.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.siren.federate.core.planner.aqp.stage.StageNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.NotSerializableExceptionWrapper;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentType;

/**
 * Given a stage node, builds a map representation of its stages and tasks
 */
public class TaskTraceBuilder {

    /**
     * Only static methods are offered, so no instance is created.
     */
    private TaskTraceBuilder() {
    }

    private static final Logger LOGGER = LogManager.getLogger(TaskTraceBuilder.class);
    /**
     * CHILDREN appears in both stage maps and task maps: stage traces in the first, task traces in
     * the second.
     */
    public static final String STAGE = "stage";
    public static final String TASK = "task";
    public static final String TYPE = "type";
    public static final String HAS_TIMED_OUT = "has_timed_out";
    public static final String FAILURES = "failures";
    public static final String CHILDREN = "children";

    /**
     * Build a map representation for the given stage node
     *
     * @param stageNode the target stage node
     */
    public static Map<String, Object> buildTrace(StageNode stageNode) {
        Map<String, Object> traceMap = new HashMap<>();
        // The root holds a single STAGE entry; a stage with one child stage yields
        // {stage={task={...}, children=[{stage={task={...}}}]}.
        fillStageTrace(traceMap, stageNode);
        return traceMap;
    }

    /**
     * Fill the trace with a stage dag data
     *
     * @param traceMap the target trace
     * @param stageNode the stage node whose trace is to be built
     */
    private static void fillStageTrace(Map<String, Object> traceMap, StageNode stageNode) {
        TaskNodeResponse response = stageNode.getTask().getTaskNode().getResponse();
        Map<String, Object> stageMap = new HashMap<>();
        fillTaskTrace(stageMap, response);
        traceMap.put(STAGE, stageMap);

        // A leaf stage gets no CHILDREN key, so its map holds only TASK.
        if (!stageNode.getChildren().isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>(stageNode.getChildren().size());
            for (StageNode child : stageNode.getChildren()) {
                Map<String, Object> childTrace = new HashMap<>();
                fillStageTrace(childTrace, child);
                children.add(childTrace);
            }
            stageMap.put(CHILDREN, children);
        }
    }

    /**
     * Fill the trace with a task tree data
     *
     * @param stageMap the target trace
     * @param response the task response tree
     */
    private static void fillTaskTrace(Map<String, Object> stageMap, TaskNodeResponse response) {
        Map<String, Object> taskMap = new HashMap<>();
        stageMap.put(TASK, taskMap);
        taskMap.put(TYPE, response.getNode().getRequest().request().getClass().getSimpleName());
        // Propagate time out data
        if (response.getTaskResponse().isTimedOut()) {
            // HAS_TIMED_OUT is written only when true; a missing key means no time-out.
            taskMap.put(HAS_TIMED_OUT, true);
        }
        // Propagate failure data
        List<Throwable> responseFailures = response.getFailures();
        if (!responseFailures.isEmpty()) {
            List<Map<String, Object>> failures = new ArrayList<>(responseFailures.size());
            for (Throwable failure : responseFailures) {
                Object o;
                // Failures that are not Elasticsearch exceptions are wrapped so each one can be
                // cast to ToXContent below.
                if (failure instanceof ElasticsearchException ee) {
                    o = ee;
                } else {
                    o = new NotSerializableExceptionWrapper(failure);
                }

                try {
                    BytesReference bytes = XContentHelper.toXContent((ToXContent) o, XContentType.JSON, true);
                    // Rendering to JSON bytes and parsing back keeps the trace made only of maps,
                    // lists and plain values.
                    Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
                    failures.add(map);
                } catch (IOException e) {
                    LOGGER.error("Error while serialising truncation failure", e);
                    // A serialisation error aborts the whole trace rather than dropping that one
                    // failure.
                    throw new ElasticsearchException(e);
                }
            }
            taskMap.put(FAILURES, failures);
        }
        if (!response.getChildren().isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>(response.getChildren().size());
            for (TaskNodeResponse child : response.getChildren()) {
                // Only children whose subtree has a failure or time-out are traced; a task with
                // three children, one failed, lists one entry.
                if (child.hasFailureInSubtree()) {
                    Map<String, Object> childTrace = new HashMap<>();
                    fillTaskTrace(childTrace, child);
                    children.add(childTrace);
                }
            }
            // Set whenever the response has children, even when none qualifies and the list is
            // empty.
            taskMap.put(CHILDREN, children);
        }
    }
}
