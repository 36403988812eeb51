package io.siren.federate.core.action.planner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A planner request that runs the search requests of a multi search request, each of which may
 * join indices. All of them run in one job and share its planner.
 */
public class MultiPlannerRequest extends PlannerRequest {

    private MultiSearchRequest multiSearchRequest;

    public MultiPlannerRequest() {
        super();
    }

    public MultiPlannerRequest(MultiSearchRequest multiSearchRequest) {
        super();
        this.multiSearchRequest = multiSearchRequest;
    }

    public MultiPlannerRequest(StreamInput in) throws IOException {
        super(in);
        this.multiSearchRequest = new MultiSearchRequest(in);
    }

    public MultiSearchRequest getMultiSearchRequest() {
        return multiSearchRequest;
    }

    public MultiPlannerRequest setMultiSearchRequest(MultiSearchRequest multiSearchRequest) {
        this.multiSearchRequest = multiSearchRequest;
        return this;
    }

    /**
     * The number of tasks of the job that may run at once: the max concurrent searches of the
     * multi search request, 0 when it is not set.
     */
    public int getTaskLimit() {
        return multiSearchRequest.maxConcurrentSearchRequests();
    }

    @Override
    public String[] indices() {
        return multiSearchRequest.requests().stream().flatMap(r -> Arrays.stream(r.indices())).distinct()
                .toArray(String[]::new);
    }

    @Override
    public MultiPlannerRequest indices(String... indices) {
        for (SearchRequest request : multiSearchRequest.requests()) {
            request.indices(indices);
        }
        return this;
    }

    @Override
    public IndicesOptions indicesOptions() {
        return multiSearchRequest.indicesOptions();
    }

    @Override
    public ActionRequestValidationException validate() {
        if (multiSearchRequest == null) {
            return ValidateActions.addValidationError("multi search request is missing", null);
        }
        return multiSearchRequest.validate();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        multiSearchRequest.writeTo(out);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof MultiPlannerRequest other
                && Objects.equals(multiSearchRequest, other.multiSearchRequest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), multiSearchRequest);
    }
}
