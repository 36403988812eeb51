/*
 * Builds the job that serves a multi-search planner request. It parses each search into a parser
 * tree, each with its own timing report. It then chooses MultiRequestPlannerJob when the staging
 * setting forces planning or any tree has children, and MultiSearchJob otherwise. The base-class
 * setters must be called before build, because the chosen job copies those fields at construction
 * and the setting check reads esContext.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.parser.ParserNodeFactory;
import io.siren.federate.core.planner.aqp.report.PlannerReport;
import io.siren.federate.core.planner.aqp.report.RequestTimings;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

public class PlannerJobBuilder extends AbstractPlannerJobBuilder<PlannerJobBuilder, MultiPlannerRequest, MultiPlannerResponse>{

    /**
     * One timing slot per search, sized from the request count at construction.
     */
    private final RequestTimings plannerReports;
    private ParserNode[] parserNodes;

    public PlannerJobBuilder(final MultiPlannerRequest plannerRequest) {
        this.request = plannerRequest;
        plannerReports = new RequestTimings(request.getMultiSearchRequest().requests().size());
    }

    public PlannerJob<MultiPlannerRequest, MultiPlannerResponse> build() {
        final List<SearchRequest> searchRequests = request.getMultiSearchRequest().requests();
        this.parserNodes = new ParserNode[searchRequests.size()];

        for(int i=0; i< searchRequests.size(); i++ ) {
            final PlannerReport plannerReport = plannerReports.getRequest(i);
            // Index i is passed so that each parser tree and its report line up with search i.
            this.parserNodes[i] = ParserNodeFactory.createParserTree(i, searchRequests.get(i), plannerReport);
        }

        final PlannerJob<MultiPlannerRequest, MultiPlannerResponse> ret;
        // For example, three searches with no children and the setting off give a MultiSearchJob;
        // if even one tree has children, all three go through the planner job.
        if (isDynamicSettingEnabled() || Arrays.stream(parserNodes).anyMatch(parserNode -> parserNode.hasChildren()))
        {
            ret = createPlannerJob();
        } else {
            ret = createSearchJob();
        }

        // The timer starts only after parsing and job selection; PlannerJob.run later calls
        // markEnd.
        plannerReports.markStart();

        return ret;
    }


    /**
     * Plain multi-search job that shares the same parser trees and timing reports.
     */
    private MultiSearchJob createSearchJob() {
        return new MultiSearchJob(this.request,
                this.parserNodes,
                this.plannerReports,
                this.task,
                this.listener,
                this.executorService,
                this.esContext,
                this.logger);
    }

    /**
     * Planner-based job that receives the same inputs as the search job.
     */
    private MultiRequestPlannerJob createPlannerJob() {
        return new MultiRequestPlannerJob(this.request,
                this.parserNodes,
                this.plannerReports,
                this.task,
                this.listener,
                this.executorService,
                this.esContext,
                this.logger);
    }
}
