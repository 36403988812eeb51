/*
 * Turns a planned query into maps for explain output. describePlan serializes a task node response
 * to JSON and back into a map, then adds a DOT graph of its root and the explain report; if
 * anything fails it returns an error map instead of throwing. buildQueryPlan walks a TaskNode tree
 * depth first and gives each node a map of its type, physical plan, request, row type, costs and
 * row count. Child maps are nested under the children key, and one MetadataQuery serves the whole
 * walk.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.planner.DotGraphBuilder;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.statistics.MetadataQuery;
import io.siren.federate.core.support.ThreadContextUtil;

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

public class QueryPlanRenderer {


    public Map<String, Object> describePlan(io.siren.federate.core.planner.execution.task.TaskNodeResponse rootNode, ExplainReport plannerReport) {
        try {
            BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            // The round trip through JSON bytes yields a plain map; the true flag asks for an
            // ordered map, so keys keep their serialized order.
            Map map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();

            DotGraphBuilder dot = new DotGraphBuilder();
            String queryPlanDot = dot.toDot(rootNode.getRoot());
            map.put(FieldNames.dotKey, queryPlanDot);
            
            // The explain report is converted the same way and nested as a map under the stats
            // key.
            BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put(FieldNames.statsKey, XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());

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
        MetadataQuery metadataQuery = new MetadataQuery();
        fillPlanMap(metadataQuery, queryPlan, taskNode);
        return queryPlan;
    }

    private static void fillPlanMap(MetadataQuery metadataQuery, Map<String, Object> map, TaskNode taskNode) {
        map.put(FieldNames.typeKey, taskNode.getPhysicalNode().getRelTypeName());
        map.put(FieldNames.physicalPlanKey, taskNode.getPhysicalNode().toString());
        map.put(FieldNames.requestKey, taskNode.getRequest().request().toString());
        // The row type becomes an array holding the string form of each field.
        map.put(FieldNames.rowTypeKey, taskNode.getPhysicalNode().getRowType().getFieldList().stream().map(Object::toString).toArray());
        // Saved so the finally block can restore it even when a metadata query throws.
        ClassLoader oldCCL = ThreadContextUtil.getContextClassLoader(Thread.currentThread());
        try {
            // Run the metadata queries with Calcite's class loader as the context class loader
            ThreadContextUtil.setContextClassLoader(Thread.currentThread(), RelOptPlanner.class.getClassLoader());
            // Cost and cumulative cost are asked of the task node, while row count is asked of its
            // physical node.
            map.put(FieldNames.costKey, metadataQuery.getCost(taskNode).describe());
            map.put(FieldNames.cumulativeCostKey, metadataQuery.getCumulativeCost(taskNode).describe(false));
            map.put(FieldNames.rowCountKey, metadataQuery.getRowCount(taskNode.getPhysicalNode()));
        } finally {
            // Restore the original context class loader
            ThreadContextUtil.setContextClassLoader(Thread.currentThread(), oldCCL);
        }

        List<TaskNode> nodeChildren = taskNode.getChildren();
        // A leaf gets no children key at all: a root with two leaf children gets a children list
        // of two maps, and neither of those maps has a children key.
        if (!nodeChildren.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>(nodeChildren.size());
            for (TaskNode childNode : nodeChildren) {
                Map<String, Object> childMap = new HashMap<>();
                fillPlanMap(metadataQuery, childMap, childNode);
                children.add(childMap);
            }
            map.put(FieldNames.childrenKey, children);
        }
    }

    /**
     * Keys of the rendered maps: describePlan adds dot and stats, and fillPlanMap adds the rest.
     */
    public final static class FieldNames {
        public static final String childrenKey = "children";
        public static final String typeKey= "type";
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
