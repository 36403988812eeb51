/*
 * Turns plan results into nested maps for responses. toMap renders a TaskNodeResponse by
 * round-tripping it through JSON, then adds a DOT drawing of the plan and the planner report under
 * the dot and stats keys, and returns an error map instead if any step throws. buildQueryPlan
 * walks a TaskNode tree depth-first, recording for each node its relation type, plan text, cache
 * flag, request, row type and cost figures, with child maps nested under the children key.
 */
package io.siren.federate.core.planner.execution.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.siren.federate.core.codec.ThreadContext2;
import io.siren.federate.core.planner.PlanDotWriter;
import io.siren.federate.core.planner.execution.tasks.CachedTaskNode;
import io.siren.federate.core.planner.execution.tasks.TaskNode;
import io.siren.federate.core.planner.execution.tasks.TaskNodeResponse;
import io.siren.federate.core.planner.statistics.QueryStatistics;

import org.apache.calcite.plan.RelOptPlanner;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class QueryPlanMapper {

    public Map<String, Object> toMap(TaskNodeResponse rootNode, PlannerReport plannerReport) {
        try {
            // Add main plan items
            BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            // Serializing to JSON bytes and parsing them back yields a plain map that the extra
            // keys below can be added to; the true flags ask for human-readable output and an
            // order-preserving map.
            Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();

            // Convert to Dot format
            PlanDotWriter dot = new PlanDotWriter();
            String queryPlanDot = dot.toDot(rootNode.getNode());
            map.put(PlanKeys.DOT, queryPlanDot);

            // Add stats
            BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put(PlanKeys.STATS, XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());
            return map;
        } catch (Exception e) {
            Map<String, String> error = new HashMap<>();
            error.put("message", e.toString());
            error.put("stack_trace", ExceptionsHelper.stackTrace(e));
            return Collections.singletonMap("error", error);
        }
    }

    /**
     * Transforms a physical plan into a {@link Map} containing the attributes of the plan.
     *
     * @param taskNode physical plan
     * @return a query plan similar to EXPLAIN
     */
    public static Map<String, Object> buildQueryPlan(TaskNode taskNode) {
        Map<String, Object> queryPlan = new HashMap<>();
        // A single QueryStatistics instance serves the whole tree walk, passed down to every
        // recursive call.
        QueryStatistics smq = new QueryStatistics();
        fillPlanMap(smq, queryPlan, taskNode);
        return queryPlan;
    }

    /**
     * Fills the map for one node, then recurses into each child with a fresh map. A leaf gets no
     * children key at all rather than an empty list; for example, a root with two leaf children
     * yields a root map whose children list holds two maps, neither with a children key.
     */
    private static void fillPlanMap(QueryStatistics smq, Map<String, Object> map, TaskNode taskNode) {
        map.put(PlanKeys.TYPE, taskNode.getPhysicalRelation().getRelTypeName());
        map.put(PlanKeys.PHYSICAL_PLAN, taskNode.getPhysicalRelation().toString());
        map.put(PlanKeys.IS_CACHED, taskNode instanceof CachedTaskNode);
        map.put(PlanKeys.REQUEST, taskNode.getRequestBuilder().request().toString());
        // Stored as an array with the string form of each output field, one entry per column of
        // the relation's row type.
        map.put(PlanKeys.ROW_TYPE, taskNode.getPhysicalRelation().getRowType().getFieldList().stream()
            .map(Object::toString)
            .toArray());

        // The cost and row count calls run with the thread context class loader set to the one
        // that loaded Calcite's RelOptPlanner; the previous loader is saved here and restored in
        // finally even if a statistic throws.
        ClassLoader oldCCL = ThreadContext2.getContextClassLoader(Thread.currentThread());
        try {
            ThreadContext2.setContextClassLoader(Thread.currentThread(), RelOptPlanner.class.getClassLoader());
            map.put(PlanKeys.COST, smq.getCost(taskNode).toMap());
            map.put(PlanKeys.CUMULATIVE_COST, smq.getCumulativeCost(taskNode).asMap(false));
            map.put(PlanKeys.ROW_COUNT, smq.getRowCount(taskNode.getPhysicalRelation()));
        } finally {
            ThreadContext2.setContextClassLoader(Thread.currentThread(), oldCCL);
        }
        List<TaskNode> nodeChildren = taskNode.getChildren();
        if (!nodeChildren.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>(nodeChildren.size());
            for (TaskNode childNode : nodeChildren) {
                Map<String, Object> childMap = new HashMap<>();
                fillPlanMap(smq, childMap, childNode);
                children.add(childMap);
            }
            map.put(PlanKeys.CHILDREN, children);
        }
    }

    /**
     * Relevant map keys for a physical plan
     */
    public static final class PlanKeys {
        /**
         * Key names shared by toMap and fillPlanMap; renaming one changes the map format every
         * consumer of the plan sees.
         */
        public static final String CHILDREN = "children";
        public static final String TYPE = "type";
        public static final String PHYSICAL_PLAN = "physical_plan";
        public static final String IS_CACHED = "is_cached";
        public static final String REQUEST = "request";
        public static final String COST = "cost";
        public static final String CUMULATIVE_COST = "cumulative_cost";
        public static final String ROW_TYPE = "row_type";
        public static final String ROW_COUNT = "row_count";
        public static final String DOT = "dot";
        public static final String STATS = "stats";
    }
}
