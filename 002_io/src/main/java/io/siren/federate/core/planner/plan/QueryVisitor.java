/*
 * Default recursive walk over an Elasticsearch query tree. visit dispatches on the query's class
 * to a hook for each compound type, and each hook visits the inner queries. Other query types,
 * including leaf queries, are ignored. A join recurses into its own search request through
 * visitSearch, so an implementer that overrides visitJoin and calls the default still reaches
 * nested joins.
 */
package io.siren.federate.core.planner.plan;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;

public interface QueryVisitor {

    default void visitSearch(SearchRequest searchRequest) {
        visit(searchRequest.source().query());
    }

    /**
     * A null query matches no instanceof test and is ignored.
     */
    default void visit(QueryBuilder queryBuilder) {
        if (queryBuilder instanceof BoolQueryBuilder) {
            visitBool((BoolQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ConstantScoreQueryBuilder) {
            visitConstantScore((ConstantScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DisMaxQueryBuilder) {
            visitDisMax((DisMaxQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof FunctionScoreQueryBuilder) {
            visitFunctionScore((FunctionScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof BoostingQueryBuilder) {
            visitBoosting((BoostingQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof JoinQueryBuilder) {
            visitJoin((JoinQueryBuilder) queryBuilder);
        }
    }

    default void visitConstantScore(ConstantScoreQueryBuilder constantScoreQueryBuilder) {
        visit(constantScoreQueryBuilder.innerQuery());
    }

    default void visitDisMax(DisMaxQueryBuilder disMaxQueryBuilder) {
        for (QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            visit(innerQuery);
        }
    }

    default void visitFunctionScore(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        visit(functionScoreQueryBuilder.query());
    }

    default void visitBoosting(BoostingQueryBuilder boostingQueryBuilder) {
        // Both branches are walked, so joins inside the negative query are found too.
        visit(boostingQueryBuilder.positiveQuery());
        visit(boostingQueryBuilder.negativeQuery());
    }

    /**
     * Clauses are visited in the order must, mustNot, should, filter. JoinPlanBuilder adds child
     * nodes in that order.
     */
    default void visitBool(BoolQueryBuilder boolQueryBuilder) {
        for (QueryBuilder clause : boolQueryBuilder.must()) {
            visit(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visit(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.should()) {
            visit(clause);
        }
        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            visit(clause);
        }
    }

    /**
     * Recurses into the join's search request; the join's left and right queries are not visited
     * here.
     */
    default void visitJoin(JoinQueryBuilder joinQueryBuilder) {
        visitSearch(joinQueryBuilder.getSearchRequest());
    }
}
