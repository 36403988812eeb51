/*
 * Handles an explain request as a planner job of immediate priority. The job is initialised and
 * the search request is planned with a fresh ExecutionReport, but the resulting task tree is
 * turned into a map instead of being run. The map holds a recursive description of the task nodes,
 * a DOT rendering of the tree and the report's timings as nested maps. Every step runs on the
 * job's executor, and the planner context is closed after the listener has been answered, whether
 * or not planning failed.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.ExplainRequest;
import io.siren.federate.core.action.planner.ExplainResponse;
import io.siren.federate.core.planner.DotRenderer;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.execution.task.TaskNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

/**
 * Explains a search request without running it: the request is planned into a task tree, and the
 * listener gets the tree, its DOT graph and the timings of the planning.
 */
public class PlanExplainer extends PlannerJob<ExplainRequest, ExplainResponse> {

    /**
     * Keys of the explanation map: PLAN_KEY, DOT_KEY and STATS_KEY sit at its top level, and the
     * others appear in each node description.
     */
    public static final String PLAN_KEY = "plan";
    public static final String DOT_KEY = "dot";
    public static final String STATS_KEY = "stats";
    public static final String TYPE_KEY = "type";
    public static final String PHYSICAL_PLAN_KEY = "physical_plan";
    public static final String REQUEST_KEY = "request";
    public static final String ROW_TYPE_KEY = "row_type";
    public static final String CHILDREN_KEY = "children";

    public PlanExplainer(ExplainRequest request, CancellableTask2 task, ActionListener<ExplainResponse> listener,
                         ExecutorService executorService, OptimizerCacheService optimizerStatsCacheService,
                         PlannerContext esContext, Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        // Explanations ask for IMMEDIATE, above the NORMAL priority of the jobs that run searches.
        return Priority.IMMEDIATE;
    }

    @Override
    protected void doRun() {
        final ExecutionReport report = new ExecutionReport();
        initializeJob(plannerContext)
                .thenComposeAsync(planner -> planSearchRequest(getRequest().getSearchRequest(), planner, report), executor)
                .whenCompleteAsync((taskNode, throwable) -> {
                    if (throwable == null) {
                        final ExplainResponse response;
                        // Building the explanation can throw. Its failure goes to the listener,
                        // and the return keeps onResponse from also being called. onResponse
                        // itself stays outside the try, so an error thrown by the listener is not
                        // sent back to it as a failure.
                        try {
                            response = new ExplainResponse(explain(taskNode, report));
                        } catch (Exception e) {
                            getListener().onFailure(e);
                            return;
                        }
                        getListener().onResponse(response);
                    } else {
                        // toException strips the completion wrapper and wraps a throwable that is
                        // not an exception before the listener sees it.
                        getListener().onFailure(PlannerRequestJob.toException(throwable));
                    }
                }, executor)
                .whenCompleteAsync((aVoid, t) -> plannerContext.close(), executor);
    }

    static Map<String, Object> explain(TaskNode root, ExecutionReport report) throws Exception {
        final Map<String, Object> explanation = new LinkedHashMap<>();
        explanation.put(PLAN_KEY, describe(root));
        explanation.put(DOT_KEY, new DotRenderer().toDot(root));
        // The report is rendered to human-readable JSON and parsed back with its key order kept,
        // so the stats become plain nested maps and lists like the rest of the explanation.
        final BytesReference bytes = XContentHelper.toXContent(report, XContentType.JSON, true);
        explanation.put(STATS_KEY, XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2());
        return explanation;
    }

    /**
     * The task node, its physical relation, its request and row type, then its children.
     */
    private static Map<String, Object> describe(TaskNode taskNode) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, taskNode.getRelation().getRelTypeName());
        map.put(PHYSICAL_PLAN_KEY, taskNode.getRelation().toString());
        map.put(REQUEST_KEY, taskNode.getRequest().request().toString());
        map.put(ROW_TYPE_KEY, taskNode.getRelation().getRowType().getFieldList().stream().map(Object::toString).toList());
        // Leaf nodes get no children key at all rather than an empty list; the recursion goes as
        // deep as the task tree.
        if (taskNode.getChildren().isEmpty() == false) {
            final List<Map<String, Object>> children = new ArrayList<>();
            for (TaskNode child : taskNode.getChildren()) {
                children.add(describe(child));
            }
            map.put(CHILDREN_KEY, children);
        }
        return map;
    }
}
