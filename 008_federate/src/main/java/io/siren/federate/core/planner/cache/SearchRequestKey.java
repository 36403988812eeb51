/*
 * Wraps an Elasticsearch SearchRequest so it can serve as a hash key in the planner cache. Two
 * keys are equal when the same thirteen request settings match, and hashCode mixes exactly those
 * settings, so equal keys always hash alike. The request is kept by reference, so a request
 * changed after it was stored as a key would hash and compare differently and would no longer be
 * found.
 */
package io.siren.federate.core.planner.cache;

import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;

final class SearchRequestKey {

    /**
     * Held as given, not copied; getRequest hands back this same object.
     */
    private final SearchRequest request;

    SearchRequestKey(final SearchRequest searchRequest) {
        request = searchRequest;
    }

    SearchRequest getRequest() {
        return request;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the indices array by its contents, because an array's own
        // hashCode is by identity and equal index lists would otherwise land in different buckets.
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
                request.isCcsMinimizeRoundtrips()
        );
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        final SearchRequestKey o = (SearchRequestKey) other;
        // Checks the same settings as hashCode. searchType is compared with == because it is an
        // enum value, and Objects.equals covers settings that may be null.
        return request.searchType() == o.request.searchType() &&
                Arrays.equals(request.indices(), o.request.indices()) &&
                Objects.equals(request.routing(), o.request.routing()) &&
                Objects.equals(request.preference(), o.request.preference()) &&
                Objects.equals(request.source(), o.request.source()) &&
                Objects.equals(request.requestCache(), o.request.requestCache()) &&
                Objects.equals(request.scroll(), o.request.scroll()) &&
                Objects.equals(request.getBatchedReduceSize(), o.request.getBatchedReduceSize()) &&
                Objects.equals(request.getMaxConcurrentShardRequests(), o.request.getMaxConcurrentShardRequests()) &&
                Objects.equals(request.getPreFilterShardSize(), o.request.getPreFilterShardSize()) &&
                Objects.equals(request.indicesOptions(), o.request.indicesOptions()) &&
                Objects.equals(request.allowPartialSearchResults(), o.request.allowPartialSearchResults()) &&
                request.isCcsMinimizeRoundtrips() == o.request.isCcsMinimizeRoundtrips();
    }
}
