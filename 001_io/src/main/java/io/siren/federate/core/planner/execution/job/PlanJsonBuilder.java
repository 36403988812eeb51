/*
 * Turns task trees into nested maps for JSON output. toJsonReport serializes a response tree,
 * parses it back into a map, and adds a DOT rendering of the plan and the planner report.
 * buildQueryPlan walks a TaskNode tree recursively and records, for each node, its plan type,
 * physical plan, request, row type and cost figures.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.util.ContextClassLoaderUtil;
import io.siren.federate.core.planner.PlanDotRenderer;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;
import io.siren.federate.core.planner.statistics.PlanStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptPlanner;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class PlanJsonBuilder {

    /**
     * Any exception during serialization or rendering is caught and returned as a map with a
     * single "error" entry holding the message and the stack trace, so callers always get a map
     * back.
     */
    public Map<String, Object> toJsonReport(TaskNodeResponse rootNode, PlannerReport plannerReport) {
        try {
            BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            // Parsing the bytes back into an ordered map allows the dot and stats entries to be
            // added next to the serialized fields.
            Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
            PlanDotRenderer dot = new PlanDotRenderer();
            String queryPlanDot = dot.toDot(rootNode.getTaskNode());
            map.put(PlanKeys.dotKey, queryPlanDot);
            BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put(PlanKeys.statsKey, XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());
            return map;
        } catch (Exception e) {
            Map<String, String> error = new HashMap<>();
            error.put("message", e.toString());
            error.put("stack_trace", ExceptionsHelper.stackTrace(e));
            return Collections.singletonMap("error", error);
        }
    }

    public static Map<String, Object> buildQueryPlan(TaskNode taskNode) {
        Map<String, Object> queryPlan = new HashMap<>();
        // A single statistics object is shared by the whole recursion.
        PlanStatistics smq = new PlanStatistics();
        fillQueryPlan(smq, queryPlan, taskNode);
        return queryPlan;
    }

    private static void fillQueryPlan(PlanStatistics smq, Map<String, Object> map, TaskNode taskNode) {
        map.put(PlanKeys.typeKey, taskNode.getPlanNode().getRelTypeName());
        map.put(PlanKeys.physicalPlanKey, taskNode.getPlanNode().toString());
        map.put(PlanKeys.requestKey, taskNode.getRequestBuilder().request().toString());
        map.put(PlanKeys.rowTypeKey, taskNode.getPlanNode().getRowType().getFieldList().stream().map(Object::toString).toArray());

        // Cost and row count are computed with Calcite's class loader as the thread's context
        // class loader. The previous loader is restored in the finally block, so the thread gets
        // it back even when a cost call throws.
        ClassLoader oldCCL = ContextClassLoaderUtil.get(Thread.currentThread());
        try {
            ContextClassLoaderUtil.set(Thread.currentThread(), RelOptPlanner.class.getClassLoader());
            map.put(PlanKeys.costKey, smq.nodeCost(taskNode).value());
            map.put(PlanKeys.cumulativeCostKey, smq.cumulativeCost(taskNode).value(false));
            map.put(PlanKeys.rowCountKey, smq.rowCount(taskNode.getPlanNode()));
        } finally {
            ContextClassLoaderUtil.set(Thread.currentThread(), oldCCL);
        }

        List<TaskNode> nodeChildren = taskNode.getChildren();
        // Leaves get no children key. A node with two leaf children gets a list of two maps, and
        // neither of those maps has a children entry.
        if (!nodeChildren.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>(nodeChildren.size());
            for (TaskNode childNode : nodeChildren) {
                Map<String, Object> childMap = new HashMap<>();
                fillQueryPlan(smq, childMap, childNode);
                children.add(childMap);
            }
            map.put(PlanKeys.childrenKey, children);
        }
    }

    /**
     * Map keys shared by both builders. The dot and stats keys are added only by toJsonReport.
     */
    public static final class PlanKeys {
        public static final String childrenKey = "children";
        public static final String typeKey = "type";
        public static final String physicalPlanKey = "physical_plan";
        public static final String requestKey = "request";
        public static final String costKey = "cost";
        public static final String cumulativeCostKey = "cumulative_cost";
        public static final String rowTypeKey = "row_type";
        public static final String rowCountKey = "row_count";
        public static final String dotKey = "dot";
        public static final String statsKey = "stats";
    }
}
