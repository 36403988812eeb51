package io.siren.federate.core.util;

import java.util.Map;

/**
 * One page of documents keyed by id, with the total number of matches.
 */
public final class SearchResult<T> {

    private final int total;
    private final Map<String, T> documents;

    private SearchResult(int total, Map<String, T> documents) {
        this.total = total;
        this.documents = documents;
    }

    public static <T> SearchResult<T> of(int total, Map<String, T> documents) {
        return new SearchResult<>(total, documents);
    }

    public int getTotal() {
        return total;
    }

    public Map<String, T> getDocuments() {
        return documents;
    }
}
