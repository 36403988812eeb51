/*
 * Builds the map structures returned as plan explanations. explain serializes a TaskNodeResponse
 * to a JSON map and adds a DOT graph of its plan tree along with the planner report's timings.
 * buildQueryPlan walks a PlanNode tree recursively into nested maps holding each node's type, plan
 * text, cache flag, request, row type, costs and row count. ExplainKeys holds the map keys both
 * methods use.
 */
package io.siren.federate.core.planner.job;

import io.siren.federate.core.planner.DotGraphWriter;
import io.siren.federate.core.planner.execution.task.CachedTaskNode;
import io.siren.federate.core.planner.execution.task.PlanNode;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.util.ClassLoaderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptPlanner;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPlanExplainer {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryPlanExplainer.class);

    /**
     * The response is serialized to JSON bytes and parsed back with ordered set to true, so the
     * map keeps the serialized field order. An IOException is logged and rethrown as an
     * ElasticsearchException.
     */
    public Map<String, Object> explain(final TaskNodeResponse rootNode, final PlannerReport plannerReport) {
        try {
            final BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            final Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();

            final DotGraphWriter dot = new DotGraphWriter();
            final String queryPlanDot = dot.write(rootNode.getPlanNode());
            // The DOT text is added beside the serialized fields and replaces any existing entry
            // under the same key.
            map.put(ExplainKeys.DOT, queryPlanDot);

            final BytesReference planningReportBytes =
                    XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            // The planner report is nested as its own map under the stats key rather than merged
            // into the top level.
            map.put(
                    ExplainKeys.STATS,
                    XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());

            return map;
        } catch (final IOException e) {
            LOGGER.error("Error while serialising query planning explanation", e);
            throw new ElasticsearchException(e);
        }
    }

    /**
     * A single StatisticsQuery is created here and shared by every node of the tree during
     * recursion.
     */
    public static Map<String, Object> buildQueryPlan(final PlanNode taskNode) {

        final Map<String, Object> queryPlan = new HashMap<>();

        final StatisticsQuery smq = new StatisticsQuery();

        fillPlanNode(smq, queryPlan, taskNode);

        return queryPlan;
    }

    private static void fillPlanNode(
            final StatisticsQuery smq,
            final Map<String, Object> map,
            final PlanNode taskNode) {

        map.put(ExplainKeys.TYPE, taskNode.getRelNode().getRelTypeName());

        map.put(ExplainKeys.PHYSICAL_PLAN, taskNode.getRelNode().toString());

        map.put(ExplainKeys.IS_CACHED, taskNode instanceof CachedTaskNode);

        // Stores the string form of the node's request, not a structured map.
        map.put(ExplainKeys.REQUEST, taskNode.getRequest().request().toString());

        map.put(
                ExplainKeys.ROW_TYPE,
                taskNode.getRelNode().getRowType().getFieldList().stream().map(Object::toString).toArray());

        // The previous context class loader is saved so that the finally block restores it even
        // when a cost or row count lookup throws.
        final ClassLoader oldCCL =
                ClassLoaderUtil.getContextClassLoader(Thread.currentThread());
        try {
            // run the cost and row count lookups with Calcite's class loader as context class loader
            ClassLoaderUtil.setContextClassLoader(Thread.currentThread(), RelOptPlanner.class.getClassLoader());
            map.put(ExplainKeys.COST, smq.getCost(taskNode).getValue());
            // The cumulative cost covers this node together with everything below it, while the
            // entry above holds only the node's own cost.
            map.put(ExplainKeys.CUMULATIVE_COST, smq.getCumulativeCost(taskNode).getValue(false));
            map.put(ExplainKeys.ROW_COUNT, smq.getRowCount(taskNode.getRelNode()));
        } finally {
            ClassLoaderUtil.setContextClassLoader(Thread.currentThread(), oldCCL);
        }

        // Leaf nodes get no children entry at all rather than an empty list. Recursion depth
        // equals the depth of the plan tree.
        final List<PlanNode> nodeChildren = taskNode.getChildren();
        if (!nodeChildren.isEmpty()) {
            final List<Map<String, Object>> children = new ArrayList<>(nodeChildren.size());
            for (final PlanNode childNode : nodeChildren) {
                final Map<String, Object> childMap = new HashMap<>();
                fillPlanNode(smq, childMap, childNode);
                children.add(childMap);
            }
            map.put(ExplainKeys.CHILDREN, children);
        }
    }

    /**
     * Key names shared by explain and buildQueryPlan for the maps they produce.
     */
    public static final class ExplainKeys {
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
