/*
 * Turns a task node's search request into a cache key whose equality depends only on the request's
 * settings and source, not on which node sent it. The constructor keeps the copier's copy of the
 * request, and hashCode and equals read the same thirteen fields of that copy, so nodes with equal
 * requests find the same entry while the key still carries its own node for the loader.
 */
package io.siren.federate.core.planner.aqp.cache;

import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.support.SearchRequestCopier;

import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;

final class SearchRequestKey {
    /**
     * The only state that hashCode and equals read.
     */
    private final SearchRequest request;
    /**
     * Not part of equality, so when Guava refreshes an entry, the loader runs the node kept in the
     * stored key, not the caller's node.
     */
    private final TaskNode taskNode;

    SearchRequestKey(TaskNode taskNode, SearchRequestCopier cloner) {
        this.taskNode = taskNode;
        // Only search requests can be keyed; any other request type fails here, before the cache
        // is touched.
        if (taskNode.getRequest().request() instanceof SearchRequest searchRequest) {
            this.request = cloner.copy(searchRequest);
        } else {
            throw new IllegalArgumentException("The action request of the task node key is not a search request");
        }
    }

    TaskNode getTaskNode() {
        return taskNode;
    }

    @Override
    public int hashCode() {
        // Indices are hashed by content with Arrays.hashCode, because an array's own hashCode is
        // based on identity.
        return Objects.hash(
                request.searchType(),
                Arrays.hashCode(request.indices()),
                request.routing(),
                request.preference(),
                request.source(),
                request.requestCache(),
                request.scroll(),
                request.indicesOptions(),
                request.getBatchedReduceSize(),
                request.getMaxConcurrentShardRequests(),
                request.getPreFilterShardSize(),
                request.allowPartialSearchResults(),
                request.isCcsMinimizeRoundtrips());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SearchRequestKey that = (SearchRequestKey) other;
        // This must compare exactly the fields hashed above; a field in one method but not the
        // other makes equal keys hash apart. searchType is compared with ==, which holds for enum
        // values.
        return request.searchType() == that.request.searchType()
                && Arrays.equals(request.indices(), that.request.indices())
                && Objects.equals(request.routing(), that.request.routing())
                && Objects.equals(request.preference(), that.request.preference())
                && Objects.equals(request.source(), that.request.source())
                && Objects.equals(request.requestCache(), that.request.requestCache())
                && Objects.equals(request.scroll(), that.request.scroll())
                && Objects.equals(request.getBatchedReduceSize(), that.request.getBatchedReduceSize())
                && Objects.equals(request.getMaxConcurrentShardRequests(),
                        that.request.getMaxConcurrentShardRequests())
                && Objects.equals(request.getPreFilterShardSize(), that.request.getPreFilterShardSize())
                && Objects.equals(request.indicesOptions(), that.request.indicesOptions())
                && Objects.equals(request.allowPartialSearchResults(), that.request.allowPartialSearchResults())
                && request.isCcsMinimizeRoundtrips() == that.request.isCcsMinimizeRoundtrips();
    }
}
