/*
 * Transport request for a join search. It wraps a standard SearchRequest together with a map from
 * each shard target to the id of a search context on that shard. Index access and task creation
 * are delegated to the wrapped request. Serialization writes the parent fields, then the search
 * request, then the map, which is the order the stream constructor reads them back.
 */
package io.siren.federate.core.search;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class SearchJoinRequest extends ActionRequest implements IndicesRequest.Replaceable {
    private SearchRequest searchRequest;

    private Map<SearchShardTarget, Long> contextIds;

    public SearchJoinRequest() {
    }

    public SearchJoinRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public void setContextIds(Map<SearchShardTarget, Long> contextIds) {
        this.contextIds = contextIds;
    }

    public Map<SearchShardTarget,Long> getContextIds() {
        return contextIds;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the wrapped request's own validation result and adds an error only when the
        // context map is missing; an empty map passes.
        ActionRequestValidationException validationException = searchRequest.validate();
        if (contextIds == null) {
            validationException =
                    ValidateActions.addValidationError("Context identifiers cannot be null", validationException);
        }
        return validationException;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        return searchRequest.createTask(id, type, action, parentTaskId, headers);
    }

    public SearchJoinRequest(StreamInput in) throws IOException {
        super(in);
        searchRequest = new SearchRequest(in);
        // Reads a count followed by that many pairs, each a SearchShardTarget key and a
        // variable-length long context id, matching what writeTo emits.
        contextIds = in.readMap(SearchShardTarget::new,StreamInput::readVLong);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        searchRequest.writeTo(out);
        // The map is written by hand as a variable-length count, then one target and one context
        // id per entry, which is the layout readMap expects. Entry order follows the map's key
        // iteration.
        out.writeVInt(contextIds.size());
        for (SearchShardTarget shardTarget : contextIds.keySet()) {
            shardTarget.writeTo(out);
            out.writeVLong(contextIds.get(shardTarget));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers both the wrapped request and the context map; map equality does not
        // depend on entry order.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchJoinRequest that = (SearchJoinRequest) o;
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

    public SearchJoinRequest withIndices(String... indices) {
        // Setting indices needs a wrapped request to write into, so a request made with the
        // no-argument constructor throws here rather than dropping the indices.
        if(searchRequest == null) {
            throw new ElasticsearchException("Cannot set indices on a null SearchRequest.");
        }
        searchRequest.indices(indices);
        return this;
    }

    @Override
    public String[] indices() {
        // Without a wrapped request, indices resolve to an empty array and indicesOptions to null.
        if (searchRequest != null) {
            return searchRequest.indices();
        } else {
            return Strings.EMPTY_ARRAY;
        }
    }

    @Override
    public IndicesOptions indicesOptions() {
        if (searchRequest != null) {
            return searchRequest.indicesOptions();
        } else {
            return null;
        }
    }

    @Override
    public IndicesRequest indices(String[] strings) {
        return withIndices(strings);
    }
}
