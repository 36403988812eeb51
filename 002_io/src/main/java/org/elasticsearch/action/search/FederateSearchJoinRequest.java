/*
 * Carries a search request plus a map from shard targets to context ids, so the federated search
 * action can run on shard contexts that already exist. Validation, task creation and index
 * handling delegate to the inner request. The map travels alongside it on the wire and must be set
 * for validation to pass.
 */
package org.elasticsearch.action.search;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class FederateSearchJoinRequest extends ActionRequest implements IndicesRequest.Replaceable {

    /**
     * Inner request: indices, options and the created task all come from it.
     */
    private SearchRequest searchRequest;
    /**
     * The context id for each shard target; the transport action builds its shard list from these
     * keys.
     */
    private Map<SearchShardTarget, Long> contextIds;

    /**
     * Leaves both fields null; the inner request must be set before validate or createTask, and
     * contextIds before validation passes.
     */
    public FederateSearchJoinRequest() {
    }

    /**
     * Constructs a new search request from the provided request
     */
    public FederateSearchJoinRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    /**
     * Returns the inner search request
     */
    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public void setContextIds(final Map<SearchShardTarget, Long> contextIds) {
        this.contextIds = contextIds;
    }

    public Map<SearchShardTarget, Long> getContextIds() {
        return contextIds;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the inner request's errors and adds one when the map is missing, so null
        // means both checks passed.
        ActionRequestValidationException validationException = searchRequest.validate();
        if (contextIds == null) {
            validationException = ValidateActions.addValidationError("Context identifiers cannot be null", validationException);
        }
        return validationException;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // Delegating makes the task a search task, which the transport action casts to SearchTask.
        return searchRequest.createTask(id, type, action, parentTaskId, headers);
    }

    /**
     * Reads in the order writeTo writes: parent task id, the inner request, then the map as a size
     * followed by target and vLong pairs.
     */
    public void readFrom(StreamInput in) throws IOException {
        setParentTask(TaskId.readFromStream(in));
        searchRequest = new SearchRequest(in);
        contextIds = in.readMap(SearchShardTarget::new, StreamInput::readVLong);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The superclass writes the parent task id first, matching the first read in readFrom.
        super.writeTo(out);
        searchRequest.writeTo(out);
        // Written by hand as a vInt size followed by key and value pairs, the layout readMap
        // expects when reading.
        out.writeVInt(contextIds.size());
        for (final SearchShardTarget shardTarget : contextIds.keySet()) {
            shardTarget.writeTo(out);
            out.writeVLong(contextIds.get(shardTarget));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FederateSearchJoinRequest that = (FederateSearchJoinRequest) o;
        // Equality and hash cover both fields, so requests that differ only in context ids are
        // unequal.
        return Objects.equals(searchRequest, that.searchRequest) &&
                Objects.equals(contextIds, that.contextIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchRequest, contextIds);
    }

    @Override
    public String toString() {
        return "SearchJoinRequest{" +
                "contextIds=" + contextIds +
                ", innerRequest=" + searchRequest +
                '}';
    }

    public FederateSearchJoinRequest withIndices(String... indices) {
        // Throws ElasticsearchException when there is no inner request, rather than failing on
        // null.
        if (searchRequest == null) {
            throw new ElasticsearchException("Cannot set indices on a null SearchRequest.");
        }
        searchRequest.indices(indices);
        return this;
    }

    @Override
    public String[] indices() {
        // Without an inner request, indices is an empty array and indicesOptions is null.
        if (searchRequest != null) {
            return searchRequest.indices();
        }
        return Strings.EMPTY_ARRAY;
    }

    @Override
    public IndicesOptions indicesOptions() {
        if (searchRequest != null) {
            return searchRequest.indicesOptions();
        }
        return null;
    }

    @Override
    public IndicesRequest indices(String[] strings) {
        // Replacement goes through withIndices, so it fails in the same way when the inner request
        // is null.
        return withIndices(strings);
    }
}
