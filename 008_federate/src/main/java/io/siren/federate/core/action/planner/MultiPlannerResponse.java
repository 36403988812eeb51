/*
 * Bundles one outcome per search of a multi planner search with the request id, and serializes the
 * items in order followed by the id. Each Item holds either a PlannerResponse or an exception.
 * Rendering walks the items inside a "responses" array: each success is emitted as its planner
 * response's own chunks, and each failure as an error object with its HTTP status. Reference
 * counting is forwarded to the item responses, so failed items take no part in it.
 */
package io.siren.federate.core.action.planner;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.collect.Iterators;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.xcontent.ChunkedToXContentHelper;
import org.elasticsearch.common.xcontent.ChunkedToXContentObject;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.core.RefCounted;
import org.elasticsearch.xcontent.ToXContent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

/**
 * The response of a multi planner search: one item a search request, in the order of the
 * requests, each holding the planner response of its search or its failure. It renders like a
 * multi search response.
 */
public class MultiPlannerResponse extends ActionResponse implements ChunkedToXContentObject {

    private final Item[] items;
    private final long requestId;

    public MultiPlannerResponse(Item[] items, long requestId) {
        this.items = items;
        this.requestId = requestId;
    }

    public MultiPlannerResponse(StreamInput in) throws IOException {
        super(in);
        // Reading mirrors writeTo: the items come first, then the request id, and changing one
        // side means changing the other.
        this.items = in.readArray(Item::new, Item[]::new);
        this.requestId = in.readLong();
    }

    public Item[] getItems() {
        return items;
    }

    public long getRequestId() {
        return requestId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeArray(items);
        out.writeLong(requestId);
    }

    @Override
    public Iterator<? extends ToXContent> toXContentChunked(ToXContent.Params params) {
        // Each item contributes its own chunks lazily through flatMap, so the response is rendered
        // piece by piece rather than built whole. An empty items array renders as
        // {"responses":[]}.
        return Iterators.concat(
                ChunkedToXContentHelper.startObject(),
                ChunkedToXContentHelper.startArray("responses"),
                Iterators.flatMap(Arrays.stream(items).iterator(), item -> item.toXContentChunked(params)),
                ChunkedToXContentHelper.endArray(),
                ChunkedToXContentHelper.endObject()
        );
    }

    @Override
    public void incRef() {
        for (Item item : items) {
            // Only present responses are incremented; failure items hold no response and are
            // skipped.
            item.getResponse().ifPresent(RefCounted::incRef);
        }
    }

    @Override
    public boolean tryIncRef() {
        // Always returns true after incrementing every present response.
        incRef();
        return true;
    }

    @Override
    public boolean decRef() {
        // Starts true, so a response with no successful items, or no items at all, counts as
        // released.
        boolean released = true;
        for (Item item : items) {
            if (item.getResponse().isPresent()) {
                // The compound &= still calls decRef on each response after one has returned
                // false, so every response is decremented. The result is true only when all of
                // them were released: for two responses returning true and false, released ends
                // false.
                released &= item.getResponse().get().decRef();
            }
        }
        return released;
    }

    /**
     * The planner response of one search request, or its failure.
     */
    public static class Item implements Writeable {

        @Nullable
        private final PlannerResponse response;
        @Nullable
        private final Exception failure;
        private final long requestId;

        public Item(PlannerResponse response, long requestId) {
            this.response = response;
            this.failure = null;
            this.requestId = requestId;
        }

        public Item(Exception failure, long requestId) {
            this.response = null;
            this.failure = failure;
            this.requestId = requestId;
        }

        public Item(StreamInput in) throws IOException {
            // A boolean flag comes before the response because the response may be absent. The
            // failure needs no flag of its own, since writeException and readException carry null.
            this.response = in.readBoolean() ? new PlannerResponse(in) : null;
            this.failure = in.readException();
            this.requestId = in.readLong();
        }

        public Optional<PlannerResponse> getResponse() {
            return Optional.ofNullable(response);
        }

        public Optional<Exception> getFailure() {
            return Optional.ofNullable(failure);
        }

        public boolean isFailure() {
            return failure != null;
        }

        public long getRequestId() {
            return requestId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeBoolean(response != null);
            if (response != null) {
                response.writeTo(out);
            }
            out.writeException(failure);
            out.writeLong(requestId);
        }

        Iterator<? extends ToXContent> toXContentChunked(ToXContent.Params params) {
            if (failure != null) {
                // A failure renders as one object holding the detailed error fields plus the
                // numeric HTTP status derived from the exception.
                return ChunkedToXContentHelper.singleChunk((b, p) -> {
                    b.startObject();
                    ElasticsearchException.generateFailureXContent(b, p, failure, true);
                    b.field("status", ExceptionsHelper.status(failure).getStatus());
                    return b.endObject();
                });
            }
            // Without a failure, the item is taken to hold a response, whose chunks are returned
            // unchanged.
            return response.toXContentChunked(params);
        }
    }
}
