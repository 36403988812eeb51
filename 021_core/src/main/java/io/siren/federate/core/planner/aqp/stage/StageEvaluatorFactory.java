/*
 * Keeps one set of planner services, job context and request context, and passes the same three to
 * each evaluator it builds. The stage executor uses the search executor for the parent stage and
 * the join planner for join stages.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.join.stage.JoinStagePlanner;
import io.siren.federate.core.planner.aqp.stage.search.SearchStageExecutor;

/**
 * A simple factory for {@link SearchStageExecutor} and {@link JoinStagePlanner}
 */
public class StageEvaluatorFactory {
    protected final PlannerServices esContext;
    protected final JobContext jobContext;
    protected final RequestContext requestContext;

    public StageEvaluatorFactory(PlannerServices esContext,
                                 JobContext jobContext,
                                 RequestContext requestContext) {
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
    }

    /**
     * Returns a new instance on each call, so evaluators are not shared between stages.
     */
    public SearchStageExecutor createEvaluator() {
        return new SearchStageExecutor(esContext, jobContext, requestContext);
    }

    public JoinStagePlanner createJoinEvaluator() {
        return new JoinStagePlanner(esContext, jobContext, requestContext);
    }
}
