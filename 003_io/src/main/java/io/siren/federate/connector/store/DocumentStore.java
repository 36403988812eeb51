package io.siren.federate.connector.store;

import io.siren.federate.connector.SearchResult;
import io.siren.federate.connector.transport.datasource.DatasourceResponse;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Interface defining sets of operations for indexed documents.
 *
 * @param <Document> The type of document represented by this document store.
 */
public interface DocumentStore<Document> {
    /**
     * Save a document to the document store.
     * @param document The document to save.
     * @param listener Notified with the index response.
     */
    void save(Document document, ActionListener<IndexResponse> listener);

    /**
     * Get a document from the document store.
     * @param documentId The id of the document to get.
     * @param version The version of the document to get.
     * @param decrypt True if the document should be decrypted.
     * @param listener Notified with the document represented by id, or null if there is none.
     */
    void getDocument(String documentId, @Nullable Long version, boolean decrypt, ActionListener<Document> listener);

    /**
     * Delete a document from the document store.
     * @param documentId The id of the document to delete.
     * @param version The version of the document to delete.
     * @param listener Notified with the result of the deletion.
     */
    void deleteDocument(String documentId, Long version, ActionListener<DatasourceResponse> listener);

    /**
     * Searches the document store.
     * @param offset The index of the first hit to return.
     * @param limit The maximum number of hits to return.
     * @param filter An optional query.
     * @param sort An optional field to sort on.
     * @param order An optional sort order.
     * @param unmappedType An optional type to use when the sort field is unmapped.
     * @param fetchSourceContext An optional source filter.
     * @param listener Notified with the total hit count and the matching documents by id.
     */
    void search(final int offset, final int limit, final @Nullable QueryBuilder filter, final @Nullable String sort, final @Nullable SortOrder order, final @Nullable String unmappedType, final @Nullable FetchSourceContext fetchSourceContext, final ActionListener<SearchResult<Integer, Map<String, Document>>> listener);
}
