/*
 * Table function whose single required parameter q is a QueryBuilder.
 */
package io.siren.federate.core.planner.index;

import org.elasticsearch.index.query.QueryBuilder;

public class SearchFunction extends SearchTableFunction {
    public SearchFunction(IndexTable table) {
        super(table, builder().addParameter(QueryBuilder.class, "q").build());
    }
}
