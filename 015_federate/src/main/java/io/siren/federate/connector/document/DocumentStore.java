/*
 * Asynchronous contract for storing, reading, deleting and paging documents of one type, with each
 * answer delivered through an ActionListener.
 */
package io.siren.federate.connector.document;

import io.siren.federate.connector.action.document.response.DeleteDocumentResponse;
import io.siren.federate.core.codec.SearchResult;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.SortOrder;

public interface DocumentStore<Document> {
    /**
     * ifSeqNo and ifPrimaryTerm make the write conditional on the version the caller last read.
     */
    void save(
            Document configDocument,
            long ifSeqNo,
            long ifPrimaryTerm,
            ActionListener<IndexResponse> listener);

    /**
     * decrypt asks for the readable form of an encrypted document.
     */
    void get(String documentId, boolean decrypt, ActionListener<Document> listener);

    void delete(
            String documentId,
            long ifSeqNo,
            long ifPrimaryTerm,
            ActionListener<DeleteDocumentResponse> listener);


    /**
     * Answers the total hit count together with the page's documents keyed by id.
     */
    void search(
            int from,
            int size,
            @Nullable QueryBuilder optionalQuery,
            @Nullable String optionalSortField,
            @Nullable SortOrder optionalSortOrder,
            @Nullable String optionalSortType,
            @Nullable FetchSourceContext sourceContext,
            ActionListener<SearchResult<Integer, Map<String, Document>>> listener);
}
