/*
 * Builds one report map for a planned job with three keys in insertion order. "stages" holds the
 * stage tree serialized to JSON and parsed back into maps, "dot" holds the graph from
 * DotGraphWriter, and "timestamps" holds the planner timings. Any exception while building
 * replaces the whole result with a single "error" entry holding the message and the stack trace.
 */
package io.siren.federate.core.planner.job.report;

import io.siren.federate.core.planner.stage.StageNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class PlanReports {

    public static final String STAGES_KEY = "stages";
    public static final String DOT_KEY = "dot";
    public static final String TIMESTAMPS_KEY = "timestamps";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(StageNode rootStageNode, PlannerReport plannerReport) {
        try {
            Map<String, Object> map = new LinkedHashMap<>();

            // Add nested stages
            BytesReference bytes = XContentHelper.toXContent(rootStageNode, XContentType.JSON, true);
            // Round-tripping through JSON bytes turns the ToXContent object into nested plain
            // maps, and the true argument keeps the key order.
            Map<String, Object> mapRootStage = (Map<String, Object>) XContentHelper.convertToMap(bytes,
                    true, XContentType.JSON).v2();
            map.put(STAGES_KEY, mapRootStage);

            // Add dot format
            DotGraphWriter dot = new DotGraphWriter();
            String queryPlanDot = dot.toDot(rootStageNode);
            map.put(DOT_KEY, queryPlanDot);

            // Add timestamps
            BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put(TIMESTAMPS_KEY,
                XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2()
            );

            return map;
        } catch (Exception e) {
            // Entries built before the failure are dropped; only the error map is returned.
            Map<String, String> error = new HashMap<>();
            error.put("message", e.toString());
            error.put("stack_trace", ExceptionsHelper.stackTrace(e));

            return Collections.singletonMap("error", error);
        }
    }

}
