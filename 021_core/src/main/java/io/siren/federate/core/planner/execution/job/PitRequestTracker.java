/*
 * Records the point-in-time state of one search request and turns it into a PitExecutionContext.
 * updateState classifies the request, setPointInTime keeps its encoded pit id and loadPlan fetches
 * a registered plan; toContext then combines them.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.planner.registry.PlanRegistry;
import io.siren.federate.core.planner.registry.PlanRegistry.PlanReference;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public class PitRequestTracker {

    private PlanReference plan;
    private BytesReference encodedPitId;
    /**
     * Starts as NONE, so toContext returns null until a state is set.
     */
    private PitExecutionContext.PitRequestState pitState = PitExecutionContext.PitRequestState.NONE;

    public PlanReference getPlan() {
        return plan;
    }

    public void setPitState(PitExecutionContext.PitRequestState pitRequestState) {
        this.pitState = pitRequestState;
    }

    /**
     * A request with a pit but no source or no searchAfter is classed as the first request; one
     * whose source has searchAfter is classed as a next page.
     */
    public void updateState(SearchRequest searchRequest) {
        PointInTimeBuilder builder = searchRequest.pointInTimeBuilder();
        if (builder == null) {
            this.pitState = PitExecutionContext.PitRequestState.NONE;
        } else {
            if (searchRequest.source() == null || searchRequest.source().searchAfter() == null) {
                this.pitState = PitExecutionContext.PitRequestState.FIRST_REQUEST;
            } else {
                this.pitState = PitExecutionContext.PitRequestState.NEXT_PAGE;
            }
        }
    }

    public void setPointInTime(PointInTimeBuilder builder) {
        if (builder != null) {
            this.encodedPitId = builder.getEncodedId();
        } else {
            this.encodedPitId = null;
        }
    }

    public PlanReference loadPlan(String id) {
        this.plan = PlanRegistry.lookup(id);
        return this.plan;
    }

    /**
     * A loaded plan takes precedence over the encoded pit id; if setPointInTime was never given a
     * builder, the id passed on is null.
     */
    @Nullable
    public PitExecutionContext toContext() {
        if (pitState == PitExecutionContext.PitRequestState.NONE) {
            return null;
        }
        if (plan != null) {
            return new PitExecutionContext(plan, pitState);
        } else {
            return new PitExecutionContext(encodedPitId, pitState);
        }
    }
}
