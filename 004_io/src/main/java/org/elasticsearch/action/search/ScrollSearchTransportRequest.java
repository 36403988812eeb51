/*
 * Transport request that wraps an InternalScrollSearchRequest, serializes it directly, and exposes
 * it through getRequest and as a Supplier. Tasks created for it are SearchShardTask instances. For
 * index resolution it reports the wildcard "*" with lenient expand-open options, and replacing its
 * indices leaves it unchanged.
 */
package org.elasticsearch.action.search;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.internal.InternalScrollSearchRequest;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.transport.TransportRequest;

public class ScrollSearchTransportRequest extends TransportRequest implements Supplier, IndicesRequest, IndicesRequest.Replaceable {

    private final InternalScrollSearchRequest request;

    public ScrollSearchTransportRequest(StreamInput in) throws IOException {
        // Reads exactly what writeTo writes: the wrapped request alone.
        this.request = new InternalScrollSearchRequest(in);
    }

    public ScrollSearchTransportRequest(InternalScrollSearchRequest wrappedRequest) {
        this.request = wrappedRequest;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        return new SearchShardTask(id, type, action, getDescription(), parentTaskId, headers);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        request.writeTo(out);
    }

    @Override
    public IndicesRequest indices(String... indices) {
        // Ignores the given indices and returns itself; indices() always reports "*".
        return this;
    }

    @Override
    public String[] indices() {
        return new String[] { "*" };
    }

    @Override
    public IndicesOptions indicesOptions() {
        return IndicesOptions.lenientExpandOpen();
    }

    public InternalScrollSearchRequest getRequest() {
        return request;
    }

    @Override
    public Object get() {
        return getRequest();
    }
}
