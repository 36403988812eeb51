/*
 * Picks the planner job for one search request from its point-in-time state. execute parses the
 * search request into a parser tree, timed in slot 0 of a one-request report. It returns a plain
 * SearchJob when the dynamic setting is off and the tree root has no children. Otherwise it reads
 * the PIT state from the request context and builds the matching job. Every job gets the same
 * request, tree, report and the inherited task, listener, executor, services and logger, and the
 * report is stopped before execute returns.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.parser.ParserNodeFactory;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.pit.paging.PitFirstRequestJob;
import io.siren.federate.core.planner.aqp.pit.paging.PitNextPageJob;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import org.elasticsearch.ElasticsearchException;

public class PitRequestRouter
        extends AbstractPlannerJobBuilder<PitRequestRouter, SinglePlannerRequest, PlannerResponse> {

    /**
     * Timing report created fresh on each execute call with room for exactly one request, which is
     * why parsing records into index 0.
     */
    private RequestTimings jobReport;
    private ParserNode parserNode;

    public PitRequestRouter(SinglePlannerRequest plannerRequest) {
        this.request = plannerRequest;
    }

    public PlannerJob<SinglePlannerRequest, PlannerResponse> execute() {
        jobReport = new RequestTimings(1);
        parserNode = ParserNodeFactory.createParserTree(0, request.getSearchRequest(), jobReport.getRequest(0));


        // Both conditions must hold to skip PIT routing: with the setting off and a childless root
        // the request goes to SearchJob. If either the setting is on or the root has children, the
        // PIT state decides.
        if (!isDynamicSettingEnabled() && !parserNode.hasChildren()) {
            PlannerJob<SinglePlannerRequest, PlannerResponse> ret = newGeneralJob();
            jobReport.stop();
            return ret;
        }

        // The cast requires the request to implement PlannerRequestHolder. A request without a PIT
        // execution context maps to NONE and gets a SingleRequestPlannerJob.
        PitExecutionContext.PitRequestState pitRequestState = ((PlannerRequestHolder) request).getRequestContext()
                .getPitExecutionContext()
                .map(PitExecutionContext::getRequestState)
                .orElse(PitExecutionContext.PitRequestState.NONE);

        PlannerJob<SinglePlannerRequest, PlannerResponse> ret = switch (pitRequestState) {
            case null -> throw new IllegalStateException("Unexpected null PIT state");
            case NONE -> newNoneStateJob();
            case FIRST_REQUEST -> newFirstRequestJob();
            case NEXT_PAGE -> newNextPageJob();
            // A request already in CLOSE state is rejected here instead of being turned into a
            // job.
            case CLOSE ->
                throw new ElasticsearchException("Unexpected PIT in close state");
        };

        // Stopped after the job is built so the report covers both parsing and routing.
        jobReport.stop();
        return ret;
    }

    private SearchJob newGeneralJob() {
        return new SearchJob(
                request,
                parserNode,
                jobReport,
                task,
                listener,
                executorService,
                esContext,
                logger
        );
    }

    private SingleRequestPlannerJob newNoneStateJob() {
        return new SingleRequestPlannerJob(
                request,
                parserNode,
                jobReport,
                task,
                listener,
                executorService,
                esContext,
                logger
        );
    }

    private PitFirstRequestJob newFirstRequestJob() {
        return new PitFirstRequestJob(
                request,
                parserNode,
                jobReport,
                task,
                listener,
                executorService,
                esContext,
                logger
        );
    }

    private PitNextPageJob newNextPageJob() {
        return new PitNextPageJob(
                request,
                parserNode,
                jobReport,
                task,
                listener,
                executorService,
                esContext,
                logger
        );
    }
}
