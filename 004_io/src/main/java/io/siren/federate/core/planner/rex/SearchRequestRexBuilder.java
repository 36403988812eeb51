/*
 * Builds rex nodes that carry a SearchRequest and its id, typed as the Java type SearchRequest.
 */
package io.siren.federate.core.planner.rex;

import java.util.UUID;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.elasticsearch.action.search.SearchRequest;

public class SearchRequestRexBuilder extends RexBuilder
{
    public SearchRequestRexBuilder(RelDataTypeFactory typeFactory)
    {
        super(typeFactory);
    }

    public SearchRequestRexNode makeRequestLiteral(SearchRequest searchRequest, UUID searchRequestId)
    {
        // A fresh Java type is created from the type factory on each call.
        final RelDataType type = typeFactory.createJavaType(SearchRequest.class);
        return  new SearchRequestRexNode(searchRequest, searchRequestId, type);
    }
}
