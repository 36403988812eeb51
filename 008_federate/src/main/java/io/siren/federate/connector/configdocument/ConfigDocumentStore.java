package io.siren.federate.connector.configdocument;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;
import io.siren.federate.core.util.SearchResult;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Reads, deletes and searches stored config documents.
 */
public interface ConfigDocumentStore<Document> {

    /**
     * Answers null when the document does not exist.
     */
    void get(String id, boolean decrypt, ActionListener<Document> listener);

    /**
     * Deletes only if the document is at the given seqNo and primary term, unless these are the
     * unassigned values.
     */
    void delete(String id, long ifSeqNo, long ifPrimaryTerm, ActionListener<DeleteConfigDocumentResponse> listener);

    void search(int from, int size, @Nullable QueryBuilder query, @Nullable String sortField, @Nullable SortOrder sortOrder,
                @Nullable String sortType, @Nullable FetchSourceContext sourceContext, ActionListener<SearchResult<Integer, Map<String, Document>>> listener);
}
