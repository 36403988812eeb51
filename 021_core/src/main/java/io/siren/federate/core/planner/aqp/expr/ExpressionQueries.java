/*
 * Builds the Elasticsearch query of an expression tree in two passes. First, negated clauses
 * outside bool queries, including a negated root clause, are moved into a bool query, because only
 * the bool case can express a negation. Then QueryBuilding walks the tree in post-order with a
 * stack: each leaf pushes its query, and each operator, on exit, pops the queries of its clauses
 * and pushes its own compound query, so one query is left at the end. Join queries are not built
 * new: the node's JoinQueryBuilder and its search request are changed in place.
 */
package io.siren.federate.core.planner.aqp.expr;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;

/**
 * Builds the Elasticsearch query of an expression tree.
 */
public final class ExpressionQueries {

    private ExpressionQueries() {
    }

    /**
     * The query of the tree. A negated root clause, and the negated clauses of compound queries
     * that have no must_not of their own, are first wrapped in a bool query, where the negation
     * becomes a must_not.
     */
    public static QueryBuilder toQuery(ExpressionTreeNode treeNode) {
        // The root is wrapped before NegationWrapper runs, because NegationWrapper only rewrites
        // the clauses under an operator, and a root clause has none above it.
        ExpressionTreeNode prepared = wrapNegatedRoot(treeNode).accept(new NegationWrapper());
        QueryBuilding building = new QueryBuilding();
        prepared.accept(building);
        // Holds because the root's query is pushed last and every operator consumes the queries of
        // its clauses; the assert is only checked when assertions are enabled.
        assert building.queries.size() == 1;
        return building.queries.pop();
    }

    private static ExpressionTreeNode wrapNegatedRoot(ExpressionTreeNode treeNode) {
        if (treeNode instanceof BoolClause clause && clause.isNegated()) {
            // The root clause gets a bool query as its new child, and the root's negation is
            // carried by that bool's single MUST clause.
            return clause.replaceChild(wrapInBool(clause));
        }
        return treeNode;
    }

    /**
     * bool > clause, with the type and negation of the given clause over its child.
     */
    private static ExprTreeNode.BoolTreeNode wrapInBool(BoolClause clause) {
        ExprTreeNode.BoolTreeNode bool = new ExprTreeNode.BoolTreeNode();
        // A single MUST clause carrying the given negation, whatever the type of the given clause;
        // boolQuery turns a negated MUST into must_not.
        BoolClause must = new BoolClause(BoolClause.ClauseType.MUST, clause.isNegated());
        must.setChild(clause.getChild());
        bool.addClause(must);
        return bool;
    }

    private static class NegationWrapper implements ExpressionTreeRewriter {
        @Override
        public ExprTreeNode rewriteOperator(ExprTreeNode treeNode) {
            // Bool nodes keep their negated clauses, since boolQuery can express a negated clause
            // directly.
            if (treeNode instanceof ExprTreeNode.BoolTreeNode) {
                return treeNode;
            }
            List<ExpressionTreeNode> newChildren = new ArrayList<>(treeNode.children().size());
            boolean changed = false;
            for (ExpressionTreeNode child : treeNode.children()) {
                if (child instanceof BoolClause clause && clause.isNegated()) {
                    // The new clause keeps the type but drops the negation, which moves into the
                    // wrapping bool. For example, a negated SHOULD under dis_max becomes a plain
                    // SHOULD over bool with a negated MUST, which is built as must_not of the
                    // query.
                    newChildren.add(new BoolClause(clause.getClauseType(), false));
                    ((BoolClause) newChildren.get(newChildren.size() - 1)).setChild(wrapInBool(clause));
                    changed = true;
                } else {
                    newChildren.add(child);
                }
            }
            // Copied only when a clause was wrapped, so an unchanged node keeps its identity
            // through accept.
            return changed ? treeNode.withChildren(newChildren) : treeNode;
        }
    }

    /**
     * Post-order: every leaf and every finished operator pushes one query, and an operator pops one
     * query per clause, the last clause first.
     */
    private static class QueryBuilding implements ExpressionTreeRewriter {

        /**
         * Used as a stack: push and pop both work at the head of the deque.
         */
        private final Deque<QueryBuilder> queries = new ArrayDeque<>();

        @Override
        public <O extends QueryBuilder> LeafNode<O> visitLeaf(LeafNode<O> treeNode) {
            // The leaf's query is pushed as it stands; the leaf itself is returned, so the tree is
            // unchanged.
            queries.push(treeNode.getQueryBuilder());
            return treeNode;
        }

        @Override
        public ExprTreeNode exitOperator(ExprTreeNode treeNode) {
            // exitOperator runs after all of the node's children and extra parts have been
            // visited, so the queries of its clauses are on top of the stack, the last clause
            // uppermost.
            queries.push(switch (treeNode) {
                case ExprTreeNode.BoolTreeNode bool -> boolQuery(bool);
                case ExprTreeNode.BoostingNode boosting -> boostingQuery(boosting);
                case ExprTreeNode.ConstantScoreNode constantScore -> constantScoreQuery(constantScore);
                case ExprTreeNode.DisMaxNode disMax -> disMaxQuery(disMax);
                case ExprTreeNode.FunctionScoreNode functionScore -> functionScoreQuery(functionScore);
                case ExprTreeNode.JoinExprNode join -> joinQuery(join);
                case ExprTreeNode.ScriptScoreNode scriptScore -> scriptScoreQuery(scriptScore);
                // Any other ExprTreeNode subclass cannot be built and stops the walk.
                default -> throw new IllegalArgumentException("Unexpected operator node " + treeNode.getClass().getSimpleName());
            });
            return treeNode;
        }

        private QueryBuilder boolQuery(ExprTreeNode.BoolTreeNode bool) {
            BoolQueryBuilder query = QueryBuilders.boolQuery();
            query.queryName(bool.getQueryName());
            query.boost(bool.getBoost());
            query.adjustPureNegative(bool.isAdjustPureNegative());
            query.minimumShouldMatch(bool.getMinimumShouldMatch());
            // popClauses restores clause order, so the query at index i belongs to child i; each
            // child is cast to BoolClause to read its type and negation.
            List<QueryBuilder> clauseQueries = popClauses(bool.children().size());
            for (int i = 0; i < clauseQueries.size(); i++) {
                BoolClause clause = (BoolClause) bool.children().get(i);
                QueryBuilder clauseQuery = clauseQueries.get(i);
                if (clause.isNegated()) {
                    switch (clause.getClauseType()) {
                        // A negated required clause, whether MUST or FILTER, becomes must_not.
                        case MUST, FILTER -> query.mustNot(clauseQuery);
                        // a negated optional clause matches every document but those of the query
                        case SHOULD, OPTIONAL -> query.should(QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery())
                                .mustNot(clauseQuery));
                    }
                } else {
                    switch (clause.getClauseType()) {
                        case MUST -> query.must(clauseQuery);
                        case FILTER -> query.filter(clauseQuery);
                        case SHOULD, OPTIONAL -> query.should(clauseQuery);
                    }
                }
            }
            return query;
        }

        private QueryBuilder boostingQuery(ExprTreeNode.BoostingNode boosting) {
            // Always two: child 0 is the positive query and child 1 the negative one, as set by
            // BoostingNode.
            List<QueryBuilder> clauseQueries = popClauses(2);
            BoostingQueryBuilder query = new BoostingQueryBuilder(clauseQueries.get(0), clauseQueries.get(1));
            query.negativeBoost(boosting.getNegativeBoost());
            query.queryName(boosting.getQueryName());
            query.boost(boosting.getBoost());
            return query;
        }

        private QueryBuilder constantScoreQuery(ExprTreeNode.ConstantScoreNode constantScore) {
            // A constant_score node has one clause, so one query is popped.
            ConstantScoreQueryBuilder query = new ConstantScoreQueryBuilder(queries.pop());
            query.queryName(constantScore.getQueryName());
            query.boost(constantScore.getBoost());
            return query;
        }

        private QueryBuilder disMaxQuery(ExprTreeNode.DisMaxNode disMax) {
            DisMaxQueryBuilder query = new DisMaxQueryBuilder();
            query.queryName(disMax.getQueryName());
            query.boost(disMax.getBoost());
            query.tieBreaker(disMax.getTieBreaker());
            // The clause queries are added in clause order.
            popClauses(disMax.children().size()).forEach(query::add);
            return query;
        }

        private QueryBuilder functionScoreQuery(ExprTreeNode.FunctionScoreNode functionScore) {
            // The filters of the functions are visited after the inner query, so they are on top.
            List<ExprTreeNode.FilterFunctionNode> functions = functionScore.getFilterFunctions();
            FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctions =
                    new FunctionScoreQueryBuilder.FilterFunctionBuilder[functions.size()];
            // Popped from last to first into their own slots. For example, with inner query Q and
            // filters F0 and F1, the stack holds Q, F0, F1 with F1 on top; F1 goes to index 1, F0
            // to index 0, and Q is popped after.
            for (int i = functions.size() - 1; i >= 0; i--) {
                filterFunctions[i] = new FunctionScoreQueryBuilder.FilterFunctionBuilder(queries.pop(),
                        functions.get(i).getScoreFunction());
            }
            QueryBuilder innerQuery = queries.pop();
            FunctionScoreQueryBuilder query = new FunctionScoreQueryBuilder(innerQuery, filterFunctions);
            query.queryName(functionScore.getQueryName());
            query.boost(functionScore.getBoost());
            query.maxBoost(functionScore.getMaxBoost());
            // Unset, null settings are skipped, so the builder keeps its own defaults for them.
            if (functionScore.getScoreMode() != null) {
                query.scoreMode(functionScore.getScoreMode());
            }
            if (functionScore.getBoostMode() != null) {
                query.boostMode(functionScore.getBoostMode());
            }
            if (functionScore.getMinScore() != null) {
                query.setMinScore(functionScore.getMinScore());
            }
            return query;
        }

        /**
         * The query of the join's search request becomes the query built from the join's child.
         */
        private QueryBuilder joinQuery(ExprTreeNode.JoinExprNode join) {
            JoinQueryBuilder query = join.getJoinQueryBuilder();
            // The popped query, built from the join's child, is written into the search request of
            // the join's existing builder; the builder is changed, not copied.
            join.getRequest().source().query(queries.pop());
            // The node's name and boost are written back onto the same builder that the node took
            // them from.
            query.queryName(join.getQueryName());
            query.boost(join.getBoost());
            return query;
        }

        private QueryBuilder scriptScoreQuery(ExprTreeNode.ScriptScoreNode scriptScore) {
            ScriptScoreQueryBuilder query = new ScriptScoreQueryBuilder(queries.pop(), scriptScore.getScript());
            query.queryName(scriptScore.getQueryName());
            query.boost(scriptScore.getBoost());
            // A null minimum score is skipped, so the builder keeps its default.
            if (scriptScore.getMinScore() != null) {
                query.setMinScore(scriptScore.getMinScore());
            }
            return query;
        }

        /**
         * The queries of the last count clauses, in clause order.
         */
        private List<QueryBuilder> popClauses(int count) {
            // The first query popped is the last clause's. For example, with count 3 and the stack
            // top c, b, a, the array becomes [a, b, c].
            QueryBuilder[] clauseQueries = new QueryBuilder[count];
            for (int i = count - 1; i >= 0; i--) {
                clauseQueries[i] = queries.pop();
            }
            // List.of gives an unmodifiable list in clause order.
            return List.of(clauseQueries);
        }
    }
}
