/*
 * Walks the query of a search request and, through each join clause, that join's own search
 * request, so an implementor sees every join at any depth. PlanBuilder overrides walkJoin to wrap
 * this descent in its enter and exit steps. Compound queries recurse into their inner queries.
 * has_parent and has_child are reached by serializing them into a stream that catches the nested
 * writeable. Unlisted types and null are ignored.
 */
package io.siren.federate.core.planner.jointree;

import io.siren.federate.core.support.NullStreamOutput;
import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;

public interface QueryWalker {

    /**
     * A request with no source throws NullPointerException here.
     */
    default void walkSearch(SearchRequest searchRequest) {
        walk(searchRequest.source().query());
    }
    /**
     * has_parent and has_child are matched by name, not type. Their branches check for null
     * because they call getName, while the instanceof branches already reject null.
     */
    default void walk(QueryBuilder queryBuilder) {
        if (queryBuilder instanceof BoolQueryBuilder) {
            walkBool((BoolQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof ConstantScoreQueryBuilder) {
            walkConstantScore((ConstantScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DisMaxQueryBuilder) {
            walkDisMax((DisMaxQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof FunctionScoreQueryBuilder) {
            walkFunctionScore((FunctionScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof BoostingQueryBuilder) {
            walkBoosting((BoostingQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof JoinQueryBuilder) {
            walkJoin((JoinQueryBuilder) queryBuilder);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_parent")) {
            walkNamedWriteable(queryBuilder);
        } else if (queryBuilder != null && queryBuilder.getName().equals("has_child")) {
            walkNamedWriteable(queryBuilder);
        } else if (queryBuilder instanceof NestedQueryBuilder) {
            walkNested((NestedQueryBuilder) queryBuilder);
        }
    }

    default void walkConstantScore(ConstantScoreQueryBuilder constantScoreQueryBuilder) {
        walk(constantScoreQueryBuilder.innerQuery());
    }

    default void walkDisMax(DisMaxQueryBuilder disMaxQueryBuilder) {
        for (QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            walk(innerQuery);
        }
    }

    default void walkFunctionScore(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        walk(functionScoreQueryBuilder.query());
    }

    default void walkBoosting(BoostingQueryBuilder boostingQueryBuilder) {
        walk(boostingQueryBuilder.positiveQuery());
        walk(boostingQueryBuilder.negativeQuery());
    }

    default void walkBool(BoolQueryBuilder boolQueryBuilder) {

        for (QueryBuilder clause : boolQueryBuilder.must()) {
            walk(clause);
        }

        // must_not clauses are walked like the others, so joins under a negation are still found.
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            walk(clause);
        }

        for (QueryBuilder clause : boolQueryBuilder.should()) {
            walk(clause);
        }

        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            walk(clause);
        }
    }

    /**
     * Recurses through walkSearch, which takes the walk into the join's inner query and any joins
     * nested there.
     */
    default void walkJoin(JoinQueryBuilder joinQueryBuilder) {
        walkSearch(joinQueryBuilder.getSearchRequest());
    }

    /**
     * writeTo drives the query's own serialization. Each named writeable it writes is passed back
     * to walk, and all other writes go to the NullStreamOutput base. Each such writeable must be a
     * QueryBuilder, or the cast throws ClassCastException.
     */
    default void walkNamedWriteable(QueryBuilder hasParentQueryOrChildQueryBuilder) {
        try {
            // Serialize the query to intercept its inner query
            hasParentQueryOrChildQueryBuilder.writeTo(new NullStreamOutput() {

                @Override
                public void writeNamedWriteable(NamedWriteable namedWriteable) {
                    QueryWalker.this.walk((QueryBuilder) namedWriteable);
                }
            });
        } catch (IOException ex) {
            // IOException is rethrown unchecked so that the default methods need no throws clause.
            throw new ElasticsearchException("An I/O exception occurred while trying to intercept a call" +
                    " during the serialization.", ex);
        }
    }

    default void walkNested(NestedQueryBuilder nestedQueryBuilder) {
        walk(nestedQueryBuilder.query());
    }
}
