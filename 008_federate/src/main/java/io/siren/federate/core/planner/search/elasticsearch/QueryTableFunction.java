/*
 * Query table function over one table, taking a single required SearchRequest parameter named q at
 * ordinal 0.
 */
package io.siren.federate.core.planner.search.elasticsearch;

import org.elasticsearch.action.search.SearchRequest;

public class QueryTableFunction extends ElasticsearchTableFunction {

    public QueryTableFunction(ElasticsearchTable table) {
        super(table, ElasticsearchTableFunction.builder()
                .addParameter(SearchRequest.class, "q")
                .build());
    }

}
