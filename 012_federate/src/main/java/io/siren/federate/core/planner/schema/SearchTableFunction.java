/*
 * Table function with one required SearchRequest parameter named "q" at ordinal 0, returning the
 * table's row type.
 */
package io.siren.federate.core.planner.schema;

import org.elasticsearch.action.search.SearchRequest;

public class SearchTableFunction extends IndexTableFunction {

    public SearchTableFunction(ElasticsearchTable table) {
        super(table, IndexTableFunction.builder().addParameter(SearchRequest.class, "q").build());
    }
}
