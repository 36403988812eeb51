/*
 * Builds the explain output maps for a planned query or an executed task tree. Each public method
 * serializes its inputs to JSON through XContent, parses them back into ordered maps and adds a
 * DOT graph string under DOT_KEY. Any exception raised on the way replaces the whole result with
 * the single error map from explainError.
 */
package io.siren.federate.core.planner.plan.report;

import io.siren.federate.core.planner.DotRenderer;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.execution.job.ExecutionReport;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.core.Tuple;
import org.elasticsearch.xcontent.XContentType;

public class PlannerExplainer {
    public static final String STAGES_KEY = "stages";
    public static final String DOT_KEY = "dot";
    public static final String TIMESTAMPS_KEY = "timestamps";
    public static final String STATS_KEY = "stats";

    /**
     * Keys come out in insertion order: "stages" holds the root stage tree as nested maps, "dot"
     * the graph text from DotGraphBuilder and "timestamps" the planner report's timings.
     */
    public static Map<String, Object> toMap(
            final StageNode rootStageNode,
            final PlannerReport plannerReport) {
        try {
            final Map<String, Object> map = new LinkedHashMap<>();
            // Serializing in human-readable form and reading back with ordered set to true keeps
            // the field order of the stage tree in the nested map.
            final BytesReference bytes = XContentHelper.toXContent(rootStageNode, XContentType.JSON, true);
            final Tuple<XContentType, Map<String, Object>> mapRootStage = XContentHelper.convertToMap(bytes, true,
                    XContentType.JSON);
            map.put(STAGES_KEY, mapRootStage.v2());
            final DotGraphBuilder dot = new DotGraphBuilder();
            final String queryPlanDot = dot.toDot(rootStageNode);
            map.put(DOT_KEY, queryPlanDot);
            final BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put(TIMESTAMPS_KEY, XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());
            return map;
        } catch (Exception e) {
            return explainError(e);
        }
    }

    /**
     * Builds the explanation of an executed task tree: the response tree, then its DOT graph and
     * the timings of the job.
     */
    public static Map<String, Object> explainTask(
            final TaskNodeResponse taskNodeResponse,
            final ExecutionReport report) {
        try {
            final BytesReference bytes = XContentHelper.toXContent(taskNodeResponse, XContentType.JSON, true);
            // The response's own top-level fields come first; "dot" and "stats" are put afterwards
            // and would overwrite fields of the same name.
            final Map<String, Object> map = new LinkedHashMap<>(XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2());
            map.put(DOT_KEY, new DotRenderer().toDot(taskNodeResponse.getNode()));
            final BytesReference reportBytes = XContentHelper.toXContent(report, XContentType.JSON, true);
            map.put(STATS_KEY, XContentHelper.convertToMap(reportBytes, true, XContentType.JSON).v2());
            return map;
        } catch (Exception e) {
            return explainError(e);
        }
    }

    /**
     * Returns {"error": {"message": ..., "stack_trace": ...}}, where message is the exception's
     * toString, its class name plus any message.
     */
    private static Map<String, Object> explainError(Exception e) {
        final Map<String, String> error = new HashMap<>();
        error.put("message", e.toString());
        error.put("stack_trace", ExceptionsHelper.stackTrace(e));
        return Collections.singletonMap("error", error);
    }
}
