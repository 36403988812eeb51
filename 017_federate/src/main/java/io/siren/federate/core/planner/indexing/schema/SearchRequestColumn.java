package io.siren.federate.core.planner.indexing.schema;

import org.elasticsearch.action.search.SearchRequest;

public class SearchRequestColumn extends TableFunctionBase {

    /**
     * Creates a {@link TableFunctionBase} that provides a single column named {@code q}.
     *
     * @param table The related table
     */
    public SearchRequestColumn(ElasticsearchTable table) {
        // The q column has the Java type SearchRequest, so each row carries a whole search
        // request.
        super(table, typeFactoryBuilder()
                .add(SearchRequest.class, "q")
                .build());
    }

}
