/*
 * Wraps a SearchResponse with an optional planner metadata map. On the wire the search response
 * comes first, then a flag telling whether a metadata map follows. Rendering emits the search
 * response's inner fields and then, only when metadata exists, a "planner" object inside the same
 * outer object. Status and reference counting are delegated to the search response, so releasing
 * this response releases it.
 */
package io.siren.federate.core.action.planner;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.collect.Iterators;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ChunkedToXContentHelper;
import org.elasticsearch.common.xcontent.ChunkedToXContentObject;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;

/**
 * The response of a planner search: the search response of the request, and the planner metadata
 * (the explanation of the plan and its timings) when the request asked for it. It renders as the
 * search response with the metadata under "planner". Its references are those of the search
 * response.
 */
public class PlannerResponse extends ActionResponse implements ChunkedToXContentObject {

    public static final String PLANNER_FIELD = "planner";

    private final SearchResponse searchResponse;
    @Nullable
    private final Map<String, Object> metadata;

    public PlannerResponse(SearchResponse searchResponse, @Nullable Map<String, Object> metadata) {
        this.searchResponse = searchResponse;
        this.metadata = metadata;
    }

    public PlannerResponse(StreamInput in) throws IOException {
        super(in);
        this.searchResponse = new SearchResponse(in);
        // The flag is read before the map because writeTo writes false and no map when metadata is
        // null, so the read order must match writeTo.
        this.metadata = in.readBoolean() ? in.readGenericMap() : null;
    }

    public SearchResponse getSearchResponse() {
        return searchResponse;
    }

    @Nullable
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public RestStatus status() {
        return searchResponse.status();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        searchResponse.writeTo(out);
        out.writeBoolean(metadata != null);
        if (metadata != null) {
            out.writeGenericMap(metadata);
        }
    }

    @Override
    public Iterator<? extends ToXContent> toXContentChunked(ToXContent.Params params) {
        // innerToXContentChunked gives the search response's fields without their enclosing
        // object, so the "planner" map sits beside them, as in {"took":..., "hits":...,
        // "planner":{...}}.
        return Iterators.concat(
                ChunkedToXContentHelper.startObject(),
                searchResponse.innerToXContentChunked(params),
                metadata == null ? Collections.emptyIterator() : ChunkedToXContentHelper.map(PLANNER_FIELD, metadata),
                ChunkedToXContentHelper.endObject()
        );
    }

    @Override
    public void incRef() {
        searchResponse.incRef();
    }

    @Override
    public boolean tryIncRef() {
        return searchResponse.tryIncRef();
    }

    @Override
    public boolean decRef() {
        // Returns whatever the search response's decRef returns, which is true once its last
        // reference is released.
        return searchResponse.decRef();
    }

    @Override
    public boolean hasReferences() {
        return searchResponse.hasReferences();
    }
}
