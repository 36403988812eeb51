package io.siren.federate.core.planner.indexing.schema;

import org.elasticsearch.action.search.SearchRequest;

public class SearchRequestColumn extends TableFunctionBase {

    /**
     * Creates a {@link TableFunctionBase} that takes a single parameter named {@code q}.
     *
     * @param table The related table
     */
    public SearchRequestColumn(ElasticsearchTable table) {
        // The q parameter has the Java type SearchRequest, so each call carries a whole search
        // request.
        super(table, builder()
                .addParameter(SearchRequest.class, "q")
                .build());
    }

}
