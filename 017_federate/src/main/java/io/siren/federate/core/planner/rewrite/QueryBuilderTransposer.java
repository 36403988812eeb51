/*
 * Converts an expression tree into a single Elasticsearch query by running a post-order stack
 * machine over it. toQueryBuilder first runs the nested Preprocessor and then visits the tree.
 * Each operand pushes its query builder, and each compound, on exit, pops the queries its children
 * left and pushes the combined builder. Clauses push nothing; their occurrence and negation are
 * read by the parent compound as it pops. After the visit exactly one query is expected on the
 * stack, and takeResult returns it.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinCondition;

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
 * Transposes a federated expression tree into an Elasticsearch {@link QueryBuilder}.
 *
 */
public class QueryBuilderTransposer implements ExpressionVisitor {

    /**
     * Holds finished child queries: children are visited before their parent exits, so a compound
     * finds its children's queries on top, with the last child uppermost.
     */
    private final Deque<QueryBuilder> queryStack = new ArrayDeque<>();

    /**
     * Instances are created only inside toQueryBuilder, one per call, so the stack starts empty
     * each time.
     */
    private QueryBuilderTransposer() {

    }

    public static QueryBuilder toQueryBuilder(ExpressionNode<?> treeNode) {
        ExpressionNode<?> preProcessedTreeNode = Preprocessor.preprocess(treeNode);
        QueryBuilderTransposer transposeToQueryBuilder = new QueryBuilderTransposer();
        // The tree returned by the visit is not used; only what the visit leaves on the stack
        // matters.
        preProcessedTreeNode.accept(transposeToQueryBuilder);
        return transposeToQueryBuilder.takeResult();
    }

    private QueryBuilder takeResult() {
        // The assertion is checked only when assertions are enabled; otherwise just the top query
        // is returned.
        assert queryStack.size() == 1;
        return queryStack.pop();
    }

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> exitCompound(CompoundNode<O> treeNode) {
        // Each branch pops the child queries of its own node, and a compound type outside this
        // list stops the conversion with an exception.
        if (treeNode instanceof CompoundNode.BoolGroup) {
            queryStack.push(boolToQuery((CompoundNode.BoolGroup) treeNode));
        } else if (treeNode instanceof CompoundNode.BoostingNode) {
            queryStack.push(boostingToQuery((CompoundNode.BoostingNode) treeNode));
        } else if (treeNode instanceof CompoundNode.ConstantScoreNode) {
            queryStack.push(constantScoreToQuery((CompoundNode.ConstantScoreNode)treeNode));
        } else if (treeNode instanceof CompoundNode.DisMaxNode) {
            queryStack.push(disMaxToQuery((CompoundNode.DisMaxNode) treeNode));
        } else if (treeNode instanceof CompoundNode.FunctionScoreNode) {
            queryStack.push(functionScoreToQuery((CompoundNode.FunctionScoreNode) treeNode));
        } else if (treeNode instanceof CompoundNode.JoinNode) {
            queryStack.push(joinToQuery((CompoundNode.JoinNode) treeNode));
        } else if (treeNode instanceof CompoundNode.ScriptScoreNode) {
            queryStack.push(scriptScoreToQuery((CompoundNode.ScriptScoreNode) treeNode));
        } else {
            throw new IllegalArgumentException("Unexpected CompoundOperatorExpressionTreeNode");
        }
        return treeNode;
    }

    private QueryBuilder boolToQuery(CompoundNode.BoolGroup bool) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        boolQueryBuilder.queryName(bool.getQueryName());
        boolQueryBuilder.boost(bool.getBoost());
        boolQueryBuilder.adjustPureNegative(bool.isAdjustPureNegative());
        boolQueryBuilder.minimumShouldMatch(bool.getMinimumShouldMatch());
        // Children are walked from last to first because the last child's query is on top of the
        // stack. Example: children [a, b, c] push a, b, c, which are popped as c, b, a for i = 2,
        // 1, 0, so each pop meets its own clause, and the builder receives the clauses in reverse
        // order.
        for (int i = bool.getChildren().size() - 1; i >= 0; i--) {
            BoolClause unaryOperatorExpression = (BoolClause) bool.getChildren().get(i);
            // Negated MUST and negated FILTER both become must_not clauses.
            if (unaryOperatorExpression.isNegated()) {
                switch (unaryOperatorExpression.getOccur()) {
                    case MUST:
                    case FILTER:
                        boolQueryBuilder.mustNot(queryStack.pop());
                        break;
                    case SHOULD:
                    case OPTIONAL:
                        // a negated optional clause becomes a should clause matching all documents but the negated query
                        boolQueryBuilder.should(
                                QueryBuilders.boolQuery()
                                    .must(QueryBuilders.matchAllQuery())
                                    .mustNot(queryStack.pop())
                        );
                        break;
                }
            } else {
                switch (unaryOperatorExpression.getOccur()) {
                    case MUST:
                        boolQueryBuilder.must(queryStack.pop());
                        break;
                    case FILTER:
                        boolQueryBuilder.filter(queryStack.pop());
                        break;
                    case SHOULD:
                    // OPTIONAL is emitted as a plain should clause, the same as SHOULD.
                    case OPTIONAL:
                        boolQueryBuilder.should(queryStack.pop());
                        break;
                }
            }
        }
        return boolQueryBuilder;
    }

    private QueryBuilder boostingToQuery(CompoundNode.BoostingNode boosting) {
        // The negative query is popped first, so it has to be the boosting node's second child,
        // with the positive query as the first.
        QueryBuilder negativeQuery = queryStack.pop();
        QueryBuilder positiveQuery = queryStack.pop();
        BoostingQueryBuilder queryBuilder = new BoostingQueryBuilder(positiveQuery, negativeQuery);
        queryBuilder.negativeBoost(boosting.getNegativeBoost());
        queryBuilder.boost(boosting.getBoost());
        queryBuilder.queryName(boosting.getQueryName());
        return queryBuilder;
    }

    private QueryBuilder constantScoreToQuery(CompoundNode.ConstantScoreNode constant) {
        ConstantScoreQueryBuilder queryBuilder = new ConstantScoreQueryBuilder(queryStack.pop());
        queryBuilder.boost(constant.getBoost());
        queryBuilder.queryName(constant.getQueryName());
        return queryBuilder;
    }

    private QueryBuilder disMaxToQuery(CompoundNode.DisMaxNode dismax) {
        DisMaxQueryBuilder queryBuilder = new DisMaxQueryBuilder();
        queryBuilder.queryName(dismax.getQueryName());
        queryBuilder.boost(dismax.getBoost());
        queryBuilder.tieBreaker(dismax.getTieBreaker());
        // Pops one query per child, so the dis_max receives them in reverse child order.
        for (int i = dismax.getChildren().size() - 1; i >= 0; i--) {
            queryBuilder.add(queryStack.pop());
        }
        return queryBuilder;
    }

    private QueryBuilder functionScoreToQuery(CompoundNode.FunctionScoreNode functionScore) {
        // Function score and script score each consume exactly one child query.
        FunctionScoreQueryBuilder queryBuilder = new FunctionScoreQueryBuilder(queryStack.pop(), functionScore.getFunctions());
        queryBuilder.boost(functionScore.getBoost());
        queryBuilder.queryName(functionScore.getQueryName());
        queryBuilder.maxBoost(functionScore.getMaxBoost());
        queryBuilder.scoreMode(functionScore.getScoreMode());
        queryBuilder.boostMode(functionScore.getBoostMode());
        // The minimum score is set only when present and otherwise keeps the builder's default.
        if (functionScore.getMinScore() != null) {
            queryBuilder.setMinScore(functionScore.getMinScore());
        }
        return queryBuilder;
    }

    private QueryBuilder joinToQuery(CompoundNode.JoinNode join) {
        JoinQueryBuilder queryBuilder = new JoinQueryBuilder();
        queryBuilder.boost(join.getBoost());
        queryBuilder.queryName(join.getQueryName());
        queryBuilder.scoreMode(join.getScoreMode());
        // only the first join condition is used
        queryBuilder.on(((JoinCondition) join.getConditions().get(0)).getLeftField(),
                ((JoinCondition) join.getConditions().get(0)).getRightField());
        queryBuilder.searchRequest().indices(join.getIndices());
        // The join's single child query becomes the query of the inner search request, which runs
        // over the join's indices.
        queryBuilder.searchRequest().source().query(queryStack.pop());
        return queryBuilder;
    }

    private QueryBuilder scriptScoreToQuery(CompoundNode.ScriptScoreNode scriptScore) {
        ScriptScoreQueryBuilder queryBuilder = new ScriptScoreQueryBuilder(queryStack.pop(), scriptScore.getScript());
        queryBuilder.boost(scriptScore.getBoost());
        queryBuilder.queryName(scriptScore.getQueryName());
        if (scriptScore.getMinScore() != null) {
            queryBuilder.setMinScore(scriptScore.getMinScore());
        }
        return queryBuilder;
    }

    @Override
    public <O extends QueryBuilder> QueryOperand<O> visitOperand(QueryOperand<O> treeNode) {
        // Besides compounds, operands are the only nodes that push onto the stack.
        queryStack.push(treeNode.getOperand());
        return treeNode;
    }

    /**
     * Wraps the negated children of boosting, constant_score, dis_max, function_score and
     * script_score nodes, and a negated root clause, in bool > MUST. The negation then reaches
     * boolToQuery and is emitted as must_not instead of being lost.
     */
    private static class Preprocessor implements ExpressionVisitor {

        /**
         * Set by the first enterClause or enterCompound call, so only a clause at the root can be
         * wrapped by enterClause.
         */
        private boolean visited = false;

        /**
         * Returns the tree produced by the visit, and toQueryBuilder transposes that tree.
         */
        private static ExpressionNode preprocess(ExpressionNode<?> treeNode) {
            return treeNode.accept(new Preprocessor());
        }

        @Override
        public BoolClause enterClause(BoolClause treeNode) {
            if (!visited) {
                visited = true;
                // Example: a root NOT q becomes NOT > bool[MUST NOT q]. The transposer reads
                // negation only in boolToQuery, so the output is now bool with must_not q.
                if (treeNode.isNegated()) {
                    return wrapInMust(treeNode);
                }
            }
            return treeNode;
        }

        @Override
        public <O extends CompoundNode<O>> CompoundNode<O> enterCompound(CompoundNode<O> treeNode) {
            if (!visited) {
                visited = true;
            }
            if (treeNode instanceof CompoundNode.BoostingNode    ||
                    treeNode instanceof CompoundNode.ConstantScoreNode ||
                    treeNode instanceof CompoundNode.DisMaxNode ||
                    treeNode instanceof CompoundNode.FunctionScoreNode  ||
                    treeNode instanceof CompoundNode.ScriptScoreNode)  {
                // These five types translate their child queries without looking at negation, so
                // negated children have to be rewritten before transposing.
                return wrapChildrenInMust(treeNode);
            } else {
                return treeNode;
            }
        }

        private static BoolClause wrapInMust(BoolClause treeNode) {
            CompoundNode.BoolGroup bool = new CompoundNode.BoolGroup();
            // The new MUST clause takes over the clause's negation and original child, and the
            // outer clause keeps its own occurrence.
            BoolClause must = new BoolClause(Occur.MUST, treeNode.isNegated());
            bool.addChild(must);
            must.setChild(treeNode.getChild());
            return treeNode.withChild(bool);
        }

        private <O extends CompoundNode<O>> CompoundNode<O> wrapChildrenInMust(CompoundNode<O> compound) {
            List<ExpressionNode<?>> newChildren = new ArrayList<>(compound.children.size());
            for (ExpressionNode<?> c : compound.children) {
                assert (c instanceof BoolClause);
                BoolClause node = (BoolClause) c;
                // ensure negated children of "weird" compound are wrapped in "bool" > "must"
                if (node.isNegated()) {
                    CompoundNode.BoolGroup bool = new CompoundNode.BoolGroup();
                    BoolClause must = new BoolClause(Occur.MUST, node.isNegated());
                    bool.addChild(must);
                    must.setChild(node.getChild());
                    newChildren.add(node.withChild(bool));
                } else {
                    // Non-negated children are passed through withChild with their own child, so
                    // every entry in the new list goes through the same rebuild.
                    newChildren.add(node.withChild(node.getChild()));
                }
            }
            // For these five compound types a new node is always returned.
            return compound.withChildren(newChildren);
        }
    }
}
