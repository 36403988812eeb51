/*
 * Walks the query of a search request through default methods that an implementer can override.
 * Every nested clause is dispatched back through visitQuery, so only bool queries, nested to any
 * depth, pass the default walk.
 */
package io.siren.federate.connector.query;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public interface QueryVisitor {
    default void visitRequest(SearchRequest searchRequest) {
        visitQuery(searchRequest.source().query());
    }

    default void visitQuery(QueryBuilder queryBuilder) {
        if (queryBuilder instanceof BoolQueryBuilder) {
            visitBoolQuery((BoolQueryBuilder) queryBuilder);
        } else {
            // Any non-bool leaf ends here unless visitQuery is overridden; a bool query with no
            // clauses passes without error.
            throw new ElasticsearchException("Unsupported query builder {}", queryBuilder.getWriteableName());
        }
    }

    default void visitBoolQuery(BoolQueryBuilder boolQueryBuilder) {
        for (QueryBuilder clause : boolQueryBuilder.must()) {
            visitQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visitQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.should()) {
            visitQuery(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            visitQuery(clause);
        }
    }
}
