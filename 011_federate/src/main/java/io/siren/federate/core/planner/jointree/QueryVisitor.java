/*
 * Dispatches over an Elasticsearch query tree by concrete builder type. Compound types (bool,
 * constant score, dis max, function score, script score, boosting, nested) recurse into their
 * inner queries by default. Join and the other federate query types are no-op hooks for
 * implementors to override. Any unlisted type, and null, is ignored. Unlike QueryWalker, it covers
 * script score and sends must_not clauses through their own hook, but it has no branch for
 * has_parent or has_child.
 */
package io.siren.federate.core.planner.jointree;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.LookupJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;

public interface QueryVisitor {


    /**
     * The first matching instanceof branch wins, so if one listed type extends a type listed
     * earlier, its own branch is never reached.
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
        } else if (queryBuilder instanceof ScriptScoreQueryBuilder) {
            visitScriptScore((ScriptScoreQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof BoostingQueryBuilder) {
            visitBoosting((BoostingQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof NestedQueryBuilder) {
            visitNested((NestedQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof JoinQueryBuilder) {
            visitJoin((JoinQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DataTermsQueryBuilder) {
            visitDataTerms((DataTermsQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof DocIdsQueryBuilder) {
            visitDocIds((DocIdsQueryBuilder) queryBuilder);
        }else if (queryBuilder instanceof HashSemiJoinQueryBuilder) {
            visitHashSemiJoin((HashSemiJoinQueryBuilder) queryBuilder);
        }else if (queryBuilder instanceof IndexJoinQueryBuilder) {
            visitIndexJoin((IndexJoinQueryBuilder) queryBuilder);
        } else if (queryBuilder instanceof LookupJoinQueryBuilder) {
            visitLookupJoin((LookupJoinQueryBuilder) queryBuilder);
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

    /**
     * Only the main query is visited; queries held inside score functions are not.
     */
    default void visitFunctionScore(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
        visit(functionScoreQueryBuilder.query());
    }

    default void visitScriptScore(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
        visit(scriptScoreQueryBuilder.query());
    }

    /**
     * Both sides are visited, since either can contain queries of interest.
     */
    default void visitBoosting(BoostingQueryBuilder boostingQueryBuilder) {
        visit(boostingQueryBuilder.positiveQuery());
        visit(boostingQueryBuilder.negativeQuery());
    }

    /**
     * Clauses are visited in the order must, must_not, should, filter, which matters to visitors
     * that keep state across calls.
     */
    default void visitBool(BoolQueryBuilder boolQueryBuilder) {

        for (QueryBuilder clause : boolQueryBuilder.must()) {
            visit(clause);
        }

        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visitMustNot(clause);
        }

        for (QueryBuilder clause : boolQueryBuilder.should()) {
            visit(clause);
        }

        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            visit(clause);
        }
    }

    /**
     * Hook for negated clauses. By default it is treated like any other clause, so a visitor that
     * must know it is under a negation overrides this.
     */
    default void visitMustNot(QueryBuilder queryBuilder) {
        visit(queryBuilder);
    }

    /**
     * Only the inner query is visited; the nested path is not passed along.
     */
    default void visitNested(NestedQueryBuilder nestedQueryBuilder) {
        visit(nestedQueryBuilder.query());
    }

    /**
     * By default the descent stops here, and the join's own inner search request is not visited.
     */
    default void visitJoin(JoinQueryBuilder joinQueryBuilder){}

    /**
     * Leaf hooks for federate query types; each does nothing unless overridden.
     */
    default void visitDataTerms(DataTermsQueryBuilder dataTermsQueryBuilder){}

    default void visitDocIds(DocIdsQueryBuilder docIdsQueryBuilder){}

    default void visitHashSemiJoin(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder){}

    default void visitIndexJoin(IndexJoinQueryBuilder indexJoinQueryBuilder){}

    default void visitLookupJoin(LookupJoinQueryBuilder indexJoinQueryBuilder){}


}
