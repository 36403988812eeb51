/*
 * Builds the explain output for a plan: the stage tree as nested maps, its DOT graph, and the
 * planner timing report, under the keys stages, dot and timestamps. Task-level explanations are
 * handed to QueryPlanRenderer.
 */
package io.siren.federate.core.planner.aqp.report;

import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.execution.job.ExplainReport;
import io.siren.federate.core.planner.execution.job.QueryPlanRenderer;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class PlanExplainer {

    public static final String STAGES = "stages";
    public static final String DOT = "dot";
    public static final String TIMESTAMPS = "timestamps";

    public static Map<String, Object> explainPlan(StageNode rootStageNode, PlannerReport plannerReport) {
        try {
            // LinkedHashMap keeps the keys in insertion order: stages, dot, then timestamps.
            final Map<String, Object> map = new LinkedHashMap<>();
            // Writing to JSON and parsing it back turns the stage tree's XContent into plain
            // nested maps and lists that a caller can merge into a response.
            final BytesReference bytes = XContentHelper.toXContent(rootStageNode, XContentType.JSON, true);
            final Map<String, Object> mapRootStage = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
            map.put(STAGES, mapRootStage); // back to map
            final DotGraphWriter dot = new DotGraphWriter();
            final String queryPlanDot = dot.buildDot(rootStageNode);
            map.put(DOT, queryPlanDot);
            final BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put(TIMESTAMPS, XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());
            return map;
        } catch (Exception e) {
            final Map<String, String> error = new HashMap<>();
            error.put("message", e.toString());
            error.put("stack_trace", ExceptionsHelper.stackTrace(e));
            return Collections.singletonMap("error", error);
        }

    }
    public static Map<String, Object> explainTask(final TaskNodeResponse taskNodeResponse, final ExplainReport report) {
        final QueryPlanRenderer plannerExplanation = new QueryPlanRenderer();
        return plannerExplanation.describePlan(taskNodeResponse, report);
    }

}
