/*
 * Wraps an Elasticsearch SearchRequest so that it can travel as a virtual index search. The
 * request keeps a derived list of index names and an optional RequestContext next to it. Index
 * reads, validation, options and source all go to the inner request, and only the search request
 * and the context are serialized. The index list is rebuilt from the inner request's indices on
 * each construction path except the no-argument one.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.virtualindex.IndexNames;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.FederateShardTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class VirtualIndexSearchRequest extends ActionRequest implements IndicesRequest.Replaceable {

    private final SearchRequest searchRequest;
    /**
     * Derived from the inner request's indices and refreshed whenever indices(...) is called. It
     * is not written to the stream, because the reading constructor recomputes it.
     */
    private List<String> indexNames;
    private RequestContext requestContext;

    /**
     * Leaves indexNames and requestContext null until they are set.
     */
    public VirtualIndexSearchRequest() {
        this.searchRequest = new SearchRequest();
    }

    /**
     * The read order (parent fields, SearchRequest, optional RequestContext) must match writeTo.
     */
    public VirtualIndexSearchRequest(final StreamInput in) throws IOException {
        super(in);
        this.searchRequest = new SearchRequest(in);
        requestContext = in.readOptionalWriteable(RequestContext::new);
        indexNames = IndexNames.toList(this.searchRequest.indices());
    }

    public VirtualIndexSearchRequest(final SearchRequest innerRequest) {
        // Built with SearchRequest's copy constructor rather than by storing the caller's
        // instance, while the index list is taken from the caller's indices.
        this.searchRequest = new SearchRequest(innerRequest);
        this.indexNames = IndexNames.toList(innerRequest.indices());
    }

    public List<String> getIndexNames() {
        return indexNames;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(final RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // The task description is this request's toString, so it embeds the inner SearchRequest's
        // text.
        return new FederateShardTask(id, type, action, toString(), parentTaskId, headers);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        this.searchRequest.writeTo(out);
        out.writeOptionalWriteable(requestContext);
    }

    @Override
    public ActionRequestValidationException validate() {
        return this.searchRequest.validate();
    }

    @Override
    public String[] indices() {
        return searchRequest.indices();
    }

    @Override
    public IndicesRequest indices(final String... indices) {
        // Keeps indexNames in step with the inner request. Passing null leaves indexNames null
        // instead of an empty list.
        this.indexNames = indices == null ? null : Arrays.asList(indices);
        return this.searchRequest.indices(indices);
    }

    public IndicesOptions indicesOptions() {
        return this.searchRequest.indicesOptions();
    }

    public SearchSourceBuilder getSearchSource() {
        return searchRequest.source();
    }

    /**
     * Returns the inner SearchRequest, not this wrapper, so any chained calls act on the inner
     * request.
     */
    public SearchRequest setRequestCache(final Boolean requestCache) {
        return this.searchRequest.requestCache(requestCache);
    }

    @Override
    public String toString() {
        return String.format("VirtualIndexSearchRequest{%s}", this.searchRequest);
    }
}
