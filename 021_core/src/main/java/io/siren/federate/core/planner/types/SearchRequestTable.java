/*
 * Wraps an ElasticsearchTable as a table with one field q of type SearchRequest.
 */
package io.siren.federate.core.planner.types;

import org.elasticsearch.action.search.SearchRequest;

public class SearchRequestTable extends SearchTableBase {

    public SearchRequestTable(final ElasticsearchTable table) {
        super(table, fieldsBuilder().field(SearchRequest.class, "q").build());
    }

}
