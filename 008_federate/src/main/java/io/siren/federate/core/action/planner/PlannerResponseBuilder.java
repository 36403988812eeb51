package io.siren.federate.core.action.planner;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.plan.report.PlannerExplainer;
import io.siren.federate.core.planner.plan.report.PlannerReport;
import io.siren.federate.core.planner.stage.StageNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;

/**
 * Builds the response of a planner search from the root stage of its job.
 */
public final class PlannerResponseBuilder {

    public static final String QUEUE_TIME_KEY = "queue_in_millis";
    public static final String TOOK_KEY = "took_in_millis";

    private PlannerResponseBuilder() {
    }

    /**
     * The search response is the one of the task tree of the root stage, which runs last. When the
     * request is in debug mode, the response carries the explanation of the plan, the time the job
     * waited in the queue (from its creation to its start) and the time it took (from its creation).
     */
    public static PlannerResponse build(StageNode rootStage, long startTime, long runStartTime, PlannerContext esContext,
                                        RequestContext requestContext, PlannerReport report) {
        SearchResponse searchResponse = (SearchResponse) rootStage.getTaskNodeWrapper().getTaskNode().getResponse()
                .getActionResponse();
        Map<String, Object> metadata = null;
        if (requestContext.isDebug()) {
            metadata = new LinkedHashMap<>(PlannerExplainer.toMap(rootStage, report));
            metadata.put(QUEUE_TIME_KEY, runStartTime - startTime);
            metadata.put(TOOK_KEY, System.currentTimeMillis() - startTime);
        }
        return new PlannerResponse(searchResponse, metadata);
    }
}
