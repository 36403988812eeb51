/*
 * Extends Calcite's expression builder with two factory methods that wrap Elasticsearch objects as
 * expression nodes. Each node gets a Java type built by the inherited type factory from the
 * wrapped object's class.
 */
package io.siren.federate.core.planner.rex;

import java.util.UUID;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;

public class QueryRexBuilder extends RexBuilder {

    public QueryRexBuilder(RelDataTypeFactory typeFactory) {
        super(typeFactory);
    }


    public QueryRexNode createQueryRexNode(QueryBuilder queryBuilder) {
        // The type comes from the QueryBuilder interface, not the argument's runtime class, so
        // every query node built here has the same declared type.
        RelDataType type = this.typeFactory.createJavaType(org.elasticsearch.index.query.QueryBuilder.class);
        return new QueryRexNode(queryBuilder, type);
    }

    public SearchRequestRexNode createSearchRequestRexNode(SearchRequest searchRequest, UUID searchRequestId) {
        RelDataType type = this.typeFactory.createJavaType(SearchRequest.class);
        return new SearchRequestRexNode(searchRequest, searchRequestId, type);
    }
}
