package io.siren.federate.connector.jdbc;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Interface for visiting the query tree obtained from a SearchRequest.
 */
public interface QueryTreeVisitor {

    /**
     * Visits the SearchRequest.
     * @param searchRequest search request to be visited.
     */
    default void visitSearchRequest(SearchRequest searchRequest) {
        // Only the query part of the request source is walked. Aggregations, sorting and other
        // source settings are not visited here.
        visitQuery(searchRequest.source().query());
    }

    /**
     * Visits a QueryBuilder.
     * @param queryBuilder query builder to be visited.
     */
    default void visitQuery(QueryBuilder queryBuilder) {
        if (queryBuilder instanceof BoolQueryBuilder) {
            visitBoolQuery((BoolQueryBuilder) queryBuilder);
        } else {
            // Any query that is not a bool query fails here unless an implementation overrides
            // visitQuery. Nested bool queries recurse through visitBoolQuery.
            throw new ElasticsearchException("Unsupported query builder {}", queryBuilder.getWriteableName());
        }
    }

    /**
     * Visits a BoolQueryBuilder.
     * @param boolQueryBuilder boolean query builder to be visited.
     */
    default void visitBoolQuery(BoolQueryBuilder boolQueryBuilder) {
        // Clauses are visited in the fixed order must, must_not, should, filter. The clause kind
        // is not passed down, so a visitor that needs it must override this method.
        for (QueryBuilder must : boolQueryBuilder.must()) {
            visitQuery(must);
        }
        for (QueryBuilder mustNot : boolQueryBuilder.mustNot()) {
            visitQuery(mustNot);
        }
        for (QueryBuilder should : boolQueryBuilder.should()) {
            visitQuery(should);
        }
        for (QueryBuilder filter : boolQueryBuilder.filter()) {
            visitQuery(filter);
        }
    }
}
