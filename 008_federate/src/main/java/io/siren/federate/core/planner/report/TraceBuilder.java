/*
 * Turns a tree of executed stages into nested maps of plain values. Each stage entry holds its
 * task's request type, a timeout flag, and its failures converted to maps. Stage children nest as
 * a list of further stage maps. Task children nest too, but only branches that have failures or
 * timeouts are kept.
 */
package io.siren.federate.core.planner.report;

import io.siren.federate.core.planner.stage.StageNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.NotSerializableExceptionWrapper;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentType;

/**
 * Helpers to build traces of executed stages and their tasks.
 */
public class TraceBuilder {
    private static final Logger LOG = LogManager.getLogger(TraceBuilder.class);

    public static final String STAGE_KEY = "stage";
    public static final String TASK_KEY = "task";
    public static final String TYPE_KEY = "type";
    public static final String HAS_TIMED_OUT_KEY = "has_timed_out";
    public static final String FAILURES_KEY = "failures";
    public static final String CHILDREN_KEY = "children";

    private TraceBuilder() {
    }

    /**
     * Builds the trace of the {@link StageNode} tree rooted at the given stage.
     *
     * @param stageNode the root of the stages tree
     *
     * @return the trace of the stages tree
     */
    public static Map<String, Object> buildTrace(StageNode stageNode) {
        Map<String, Object> trace = new HashMap<>();
        appendStageTrace(trace, stageNode);
        return trace;
    }

    /**
     * Recursively adds the given {@link StageNode} and its children to the given trace.
     */
    private static void appendStageTrace(Map<String, Object> trace, StageNode stageNode) {
        // The stage's trace is read entirely from the response recorded on its task node.
        TaskNodeResponse response = stageNode.getTaskNodeWrapper().getTaskNode().getResponse();
        Map<String, Object> stageTrace = new HashMap<>();
        appendTaskTrace(stageTrace, response);
        trace.put(STAGE_KEY, stageTrace);
        // The children key is added only for stages that have children, and each child is wrapped
        // under its own STAGE_KEY. The result looks like {stage:{task:{...},
        // children:[{stage:{...}}]}}.
        if (!stageNode.getChildren().isEmpty()) {
            List<Map<String, Object>> stageChildren = new ArrayList<>(stageNode.getChildren().size());
            for (StageNode stageChild : stageNode.getChildren()) {
                Map<String, Object> stageChildTrace = new HashMap<>();
                appendStageTrace(stageChildTrace, stageChild);
                stageChildren.add(stageChildTrace);
            }
            stageTrace.put(CHILDREN_KEY, stageChildren);
        }
    }

    private static void appendTaskTrace(Map<String, Object> stageTrace, TaskNodeResponse response) {
        Map<String, Object> taskTrace = new HashMap<>();
        stageTrace.put(TASK_KEY, taskTrace);

        taskTrace.put(TYPE_KEY, response.getTaskNode().getRequest().request().getClass().getSimpleName());
        // The flag is written only when true, so an absent key means the task did not time out.
        if (response.getResponse().isTimedOut()) {
            taskTrace.put(HAS_TIMED_OUT_KEY, true);
        }

        // if a task was truncated
        List<Throwable> responseFailures = response.getFailures();
        if (!responseFailures.isEmpty()) {
            List<Map<String, Object>> failures = new ArrayList<>(responseFailures.size());
            for (Throwable failure : responseFailures) {
                Object wrapped;
                // An ElasticsearchException can render itself as ToXContent; any other Throwable
                // is wrapped in NotSerializableExceptionWrapper so it can be rendered the same
                // way.
                if (failure instanceof ElasticsearchException ee) {
                    wrapped = ee;
                } else {
                    wrapped = new NotSerializableExceptionWrapper(failure);
                }
                try {
                    // The failure is rendered to JSON bytes and parsed back into an ordered map,
                    // so the trace holds plain maps rather than exception objects.
                    BytesReference bytes = XContentHelper.toXContent(
                            (ToXContent) wrapped,
                            XContentType.JSON,
                            true
                    );
                    Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
                    failures.add(map);
                } catch (IOException e) {
                    LOG.error("Error while serialising truncation failure", e);
                    // A serialisation error aborts building the whole trace rather than dropping
                    // that one failure.
                    throw new ElasticsearchException(e);
                }
            }
            taskTrace.put(FAILURES_KEY, failures);
        }

        if (!response.getChildren().isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>(response.getChildren().size());
            for (TaskNodeResponse childResponse : response.getChildren()) {
                // A child whose subtree is clean is left out. The children key is still written
                // whenever the node has any child, so it can be an empty list.
                if (childResponse.hasFailuresInSubtree()) {
                    Map<String, Object> childTrace = new HashMap<>();
                    appendTaskTrace(childTrace, childResponse);
                    children.add(childTrace);
                }
            }
            taskTrace.put(CHILDREN_KEY, children);
        }
    }
}
