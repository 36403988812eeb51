/*
 * Table function taking one required SearchRequest parameter named q.
 */
package io.siren.federate.core.planner.index;

import org.elasticsearch.action.search.SearchRequest;

public class SampleFunction extends SearchTableFunction {
    public SampleFunction(IndexTable table) {
        super(table, builder().addParameter(SearchRequest.class, "q").build());
    }
}
