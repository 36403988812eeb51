package io.siren.federate.core.planner.elasticsearch;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Search request with associated field information.
 * Fields are as follows:
 * q - the search request
 */
public class SearchRequestTable extends IndexTableFunction {

    /**
     * Wraps the given table with a single column "q" of type SearchRequest.
     */
    public SearchRequestTable(IndexTable table) {
        super(table,
                builder()
                    .addParameter(SearchRequest.class, "q")
                    .build());
    }
}
