/*
 * Declares asynchronous storage of configuration documents, where each operation reports its
 * result or failure through an ActionListener instead of returning it.
 */
package io.siren.federate.connector.config;

import io.siren.federate.connector.Pair;
import io.siren.federate.connector.action.config.delete.DeleteConfigDocumentResponse;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.SortOrder;

public interface ConfigRepository<Document> {

    void save(Document record, ActionListener<IndexResponse> listener);

    /**
     * decryptRecord chooses between the stored form and a decrypted copy of the document.
     */
    void get(String id, boolean decryptRecord, ActionListener<Document> listener);

    void delete(String id, ActionListener<DeleteConfigDocumentResponse> listener);

    /**
     * Yields a pair of the total match count and the requested page of documents keyed by id;
     * every nullable argument may be left out.
     */
    void search(
            int from,
            int size,
            @Nullable QueryBuilder optionalQuery,
            @Nullable String optionalSortField,
            @Nullable SortOrder optionalSortOrder,
            @Nullable String optionalSortType,
            @Nullable FetchSourceContext sourceContext,
            ActionListener<Pair<Integer, Map<String, Document>>> listener);
}
