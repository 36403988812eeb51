/*
 * Wraps one SearchRequest and routes the index accessors, index options, validation and
 * description through it, so a planner search reads and rewrites exactly the indices of its
 * search. The stream form is the request context written by the base class, followed by the search
 * request, and the readers and writers must keep that order.
 */
package io.siren.federate.core.action.planner;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A planner request that runs one search request, whose query may join indices.
 */
public class SinglePlannerRequest extends PlannerRequest {

    private SearchRequest searchRequest;

    public SinglePlannerRequest() {
        super();
    }

    public SinglePlannerRequest(SearchRequest searchRequest) {
        super();
        this.searchRequest = searchRequest;
    }

    public SinglePlannerRequest(StreamInput in) throws IOException {
        super(in);
        this.searchRequest = new SearchRequest(in);
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public SinglePlannerRequest setSearchRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
        return this;
    }

    @Override
    public String[] indices() {
        return searchRequest.indices();
    }

    @Override
    public SinglePlannerRequest indices(String... indices) {
        // Rewrites the wrapped search request in place, so the new index names reach the search
        // that the planner runs.
        searchRequest.indices(indices);
        return this;
    }

    @Override
    public IndicesOptions indicesOptions() {
        // Overrides the base class's strict default with the search request's own options.
        return searchRequest.indicesOptions();
    }

    @Override
    public ActionRequestValidationException validate() {
        // A missing search request is reported as a validation error instead of failing in the
        // delegation below.
        if (searchRequest == null) {
            return ValidateActions.addValidationError("search request is missing", null);
        }
        return searchRequest.validate();
    }

    @Override
    public String getDescription() {
        // Returns an empty description when no search request is set, so createTask in the base
        // class can still build its task.
        return searchRequest == null ? "" : searchRequest.getDescription();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        searchRequest.writeTo(out);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof SinglePlannerRequest other && Objects.equals(searchRequest, other.searchRequest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), searchRequest);
    }
}
