/*
 * Wraps a SearchRequest for virtual-index search and adds an optional RequestContext plus a cached
 * list form of the target index names. The stream form is the base header, then the SearchRequest,
 * then the context as an optional writeable. The reading constructor consumes them in that order
 * and recomputes the index list. Index getters and options read straight through to the inner
 * request, while indices(...) updates both the inner request and the cached list.
 */
package io.siren.federate.connector.action.search;

import io.siren.federate.connector.index.IndexNameUtils;
import io.siren.federate.core.action.task.FederateCancellableNodeTask;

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

import io.siren.federate.core.action.planner.aqp.RequestContext;

public class VirtualIndexSearchRequest extends ActionRequest implements IndicesRequest.Replaceable {

    private SearchRequest request;
    /**
     * Kept in step with request.indices() by the constructors and by indices(...). Changes made
     * directly on the object from getSearchRequest() do not update it.
     */
    private List<String> indexList;
    /**
     * Null until setRequestContext is called. After deserialization it holds whatever the sender
     * had, including null.
     */
    private RequestContext requestContext;

    public VirtualIndexSearchRequest() {
        // Leaves indexList and requestContext null.
        request = new SearchRequest();
    }

    public VirtualIndexSearchRequest(StreamInput in) throws IOException {
        super(in);
        request = new SearchRequest(in);
        // Read as optional, so a sender with no context yields null here.
        requestContext = in.readOptionalWriteable(RequestContext::new);
        // The list is never sent on the wire; it is rebuilt from the indices just deserialized.
        indexList = IndexNameUtils.toList(request.indices());
    }

    public VirtualIndexSearchRequest(SearchRequest innerRequest) {
        request = innerRequest;
        indexList = IndexNameUtils.toList(innerRequest.indices());
    }

    public List<String> getIndexList() {
        return indexList;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public SearchRequest getSearchRequest() {
        return request;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId,
                           Map<String, String> headers) {
        // The task description comes from toString, which embeds the inner SearchRequest.
        return new FederateCancellableNodeTask(id, type, action, this.toString(), parentTaskId, headers);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        request.writeTo(out);
        // Written last, with a presence flag, to match the read order in the stream constructor.
        out.writeOptionalWriteable(requestContext);
    }

    @Override
    public ActionRequestValidationException validate() {
        return request.validate();
    }

    @Override
    public String[] indices() {
        return request.indices();
    }

    @Override
    public IndicesRequest indices(String... indices) {
        // Updates the cached list before delegating, and a null argument sets it to null.
        // Arrays.asList returns a fixed-size list backed by the passed array.
        indexList = indices == null ? null : Arrays.asList(indices);
        return request.indices(indices);
    }

    @Override
    public IndicesOptions indicesOptions() {
        return request.indicesOptions();
    }

    public SearchSourceBuilder getSource() {
        return request.source();
    }

    /**
     * Returns the inner SearchRequest rather than this wrapper, so any chained calls continue on
     * the inner request.
     */
    public SearchRequest requestCache(Boolean requestCache) {
        return request.requestCache(requestCache);
    }

    @Override
    public String toString() {
        return String.format("VirtualIndexSearchRequest{%s}", request);
    }
}
