package io.siren.federate.core.util;

/**
 * A pair of search results: for a search of documents, the total number of matches and the
 * documents of the requested page.
 */
public final class SearchResult<T, D> {

    private final T total;
    private final D documents;

    private SearchResult(T total, D documents) {
        this.total = total;
        this.documents = documents;
    }

    public static <T, D> SearchResult<T, D> of(T total, D documents) {
        return new SearchResult<>(total, documents);
    }

    public T getTotal() {
        return total;
    }

    public D getDocuments() {
        return documents;
    }
}
