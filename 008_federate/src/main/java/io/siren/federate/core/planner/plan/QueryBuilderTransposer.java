/*
 * Turns a plan tree into an Elasticsearch QueryBuilder. transpose first runs MustWrapNormalizer
 * over the tree, then walks it with a fresh transposer that uses one stack. Each leaf pushes its
 * builder, and each compound node pops its children's builders, builds its own builder and pushes
 * it. This only works if every child's builder is on the stack before its parent is handled.
 * Because the stack is last-in first-out, children come off in reverse order, which is why the
 * loops count down from the last child. After the walk, only the root's builder should remain.
 */
package io.siren.federate.core.planner.plan;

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

public class QueryBuilderTransposer implements TreeVisitor {

    /**
     * Holds built builders that are waiting for their parent node to consume them.
     */
    private final Deque<QueryBuilder> stack = new ArrayDeque<>();

    /**
     * Instances are created only by transpose, so each tree gets its own empty stack.
     */
    private QueryBuilderTransposer() {
        // Private constructor
    }

    public static QueryBuilder transpose(TreeNode treeNode) {

        // Wrapper builders such as constant_score pop their child's builder without looking at the
        // clause's negation. The normalizer first puts negated clauses into bool MUST clauses, so
        // that boolQuery writes them as must_not.
        TreeNode preProcessedTreeNode = MustWrapNormalizer.normalize(treeNode);

        QueryBuilderTransposer transposeToQueryBuilder = new QueryBuilderTransposer();
        preProcessedTreeNode.accept(transposeToQueryBuilder);
        // The root's builder is the one left on the stack.
        return transposeToQueryBuilder.popResult();
    }

    private QueryBuilder popResult() {
        // With assertions enabled, any stack size other than one stops here and no partial result
        // is returned.
        assert stack.size() == 1;
        return stack.pop();
    }

    /**
     * Expects the builders of all children of treeNode to be on the stack already. Pushes this
     * node's builder and returns the node itself, so the tree is not changed.
     */
    @Override
    public AbstractQuery rewriteNode(AbstractQuery treeNode) {
        QueryBuilder queryBuilder =
                switch (treeNode) {
                    case AbstractQuery.BoolQuery bool -> boolQuery(bool);
                    case AbstractQuery.BoostingQuery boosting -> boostingQuery(boosting);
                    case AbstractQuery.NotQuery constant -> constantScoreQuery(constant);
                    case AbstractQuery.DisMaxQuery dismax -> disMaxQuery(dismax);
                    case AbstractQuery.FunctionScoreQuery2 functionScore ->
                            functionScoreQuery(functionScore);
                    case AbstractQuery.JoinNodeQuery join -> joinQuery(join);
                    case AbstractQuery.ScriptScoreQuery scriptScore ->
                            scriptScoreQuery(scriptScore);
                    // Any node type not listed above is rejected, including an unlisted
                    // AbstractQuery subclass.
                    default ->
                            throw new IllegalArgumentException(
                                    "Unexpected CompoundOperatorExpressionTreeNode");
                };

        stack.push(queryBuilder);

        return treeNode;
    }

    private QueryBuilder boolQuery(AbstractQuery.BoolQuery bool) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        boolQueryBuilder.queryName(bool.getQueryName());
        boolQueryBuilder.boost(bool.getBoost());
        boolQueryBuilder.adjustPureNegative(bool.isAdjustPureNegative());
        boolQueryBuilder.minimumShouldMatch(bool.getMinimumShouldMatch());

        // The last child's builder is on top of the stack. With MUST a then MUST b, b is popped
        // and added first, so within each clause type the clauses end up in reverse order.
        for (int i = bool.getChildren().size() - 1; i >= 0; i--) {
            BoolClause unaryOperatorExpression = (BoolClause) bool.getChildren().get(i);

            // A negated MUST and a negated FILTER both become must_not.
            if (unaryOperatorExpression.isNegative()) {
                switch (unaryOperatorExpression.getOccur()) {
                    case MUST, FILTER:
                        boolQueryBuilder.mustNot(stack.pop());
                        break;
                    case SHOULD:
                        // there is no _should_not_ clause, so 'must(matchAll) + mustNot(foo)'
                        // is used in its place
                    case OPTIONAL:
                        boolQueryBuilder.should(
                                QueryBuilders.boolQuery()
                                        .must(QueryBuilders.matchAllQuery())
                                        .mustNot(stack.pop()));
                        break;
                }
            } else {
                switch (unaryOperatorExpression.getOccur()) {
                    case MUST:
                        boolQueryBuilder.must(stack.pop());
                        break;
                    case FILTER:
                        boolQueryBuilder.filter(stack.pop());
                        break;
                    // OPTIONAL has no BoolQueryBuilder counterpart, so a positive OPTIONAL is
                    // written as should, the same as SHOULD.
                    case SHOULD, OPTIONAL:
                        boolQueryBuilder.should(stack.pop());
                        break;
                }
            }
        }

        return boolQueryBuilder;
    }

    /**
     * The top builder is taken as the negative query and the one beneath it as the positive, so
     * the node's children must be ordered positive, then negative.
     */
    private QueryBuilder boostingQuery(AbstractQuery.BoostingQuery boosting) {
        QueryBuilder negativeQuery = stack.pop();
        QueryBuilder positiveQuery = stack.pop();
        BoostingQueryBuilder queryBuilder = new BoostingQueryBuilder(positiveQuery, negativeQuery);
        queryBuilder.negativeBoost(boosting.getNegativeBoost());
        queryBuilder.boost(boosting.getBoost());
        queryBuilder.queryName(boosting.getQueryName());
        return queryBuilder;
    }

    /**
     * A NotQuery node is written as constant_score around its single child's builder. Only boost
     * and name are copied onto it.
     */
    private QueryBuilder constantScoreQuery(AbstractQuery.NotQuery constant) {
        ConstantScoreQueryBuilder queryBuilder = new ConstantScoreQueryBuilder(stack.pop());
        queryBuilder.boost(constant.getBoost());
        queryBuilder.queryName(constant.getQueryName());
        return queryBuilder;
    }

    private QueryBuilder disMaxQuery(AbstractQuery.DisMaxQuery dismax) {
        DisMaxQueryBuilder queryBuilder = new DisMaxQueryBuilder();
        queryBuilder.queryName(dismax.getQueryName());
        queryBuilder.boost(dismax.getBoost());
        queryBuilder.tieBreaker(dismax.getTieBreaker());

        // Pops one builder per child, so the disjuncts are added from last to first.
        for (int i = dismax.getChildren().size() - 1; i >= 0; i--) {
            queryBuilder.add(stack.pop());
        }
        return queryBuilder;
    }

    private QueryBuilder functionScoreQuery(AbstractQuery.FunctionScoreQuery2 functionScore) {
        // Expects the inner query's builder on top of the stack, with one filter builder per
        // function beneath it in function order. With two functions the pops give the inner query,
        // then filter 1, then filter 0.
        QueryBuilder innerQuery = stack.pop();
        FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders =
                new FunctionScoreQueryBuilder.FilterFunctionBuilder
                        [functionScore.getFilterFunctionBuilders().size()];

        List<AbstractQuery.FilterFunction> functionBuilders =
                functionScore.getFilterFunctionBuilders();
        // Filling the array from the end pairs each popped filter with the score function at the
        // same index.
        for (int i = functionBuilders.size() - 1; i >= 0; i--) {
            filterFunctionBuilders[i] =
                    new FunctionScoreQueryBuilder.FilterFunctionBuilder(
                            stack.pop(), functionBuilders.get(i).getScoreFunctionBuilder());
        }

        FunctionScoreQueryBuilder queryBuilder =
                new FunctionScoreQueryBuilder(innerQuery, filterFunctionBuilders);
        queryBuilder.boost(functionScore.getBoost());
        queryBuilder.queryName(functionScore.getQueryName());
        queryBuilder.maxBoost(functionScore.getMaxBoost());
        queryBuilder.scoreMode(functionScore.getScoreMode());
        queryBuilder.boostMode(functionScore.getBoostMode());

        // min_score is set only when the node has one; otherwise the builder's own default stays.
        if (functionScore.getMinScore() != null) {
            queryBuilder.setMinScore(functionScore.getMinScore());
        }
        return queryBuilder;
    }

    private QueryBuilder joinQuery(AbstractQuery.JoinNodeQuery join) {
        JoinQueryBuilder queryBuilder = new JoinQueryBuilder();
        queryBuilder.boost(join.getBoost());
        queryBuilder.queryName(join.getQueryName());
        queryBuilder.setAlgoType(join.getAlgoType());
        // Only the first condition's left and right fields become join paths; an empty condition
        // list throws IndexOutOfBoundsException from get(0).
        queryBuilder.setJoinPaths(
                join.getConditions().get(0).getLeftField(),
                join.getConditions().get(0).getRightField());
        queryBuilder.getSearchRequest().indices(join.getIndices());
        // The single child's builder becomes the query of the join's inner search request, which
        // targets the node's indices.
        queryBuilder.getSearchRequest().source().query(stack.pop());
        return queryBuilder;
    }

    private QueryBuilder scriptScoreQuery(AbstractQuery.ScriptScoreQuery scriptScore) {
        ScriptScoreQueryBuilder queryBuilder =
                new ScriptScoreQueryBuilder(stack.pop(), scriptScore.getScript());
        queryBuilder.boost(scriptScore.getBoost());
        queryBuilder.queryName(scriptScore.getQueryName());
        // As with function score, min_score is copied only when it is present.
        if (scriptScore.getMinScore() != null) {
            queryBuilder.setMinScore(scriptScore.getMinScore());
        }
        return queryBuilder;
    }

    /**
     * Leaves are the base case: each one pushes its own builder unchanged for a parent to pop.
     */
    @Override
    public <O extends QueryBuilder> QueryOperandNode<O> visitLeaf(QueryOperandNode<O> treeNode) {
        stack.push(treeNode.getOperand());
        return treeNode;
    }

    /**
     * Wraps the child of a negated clause in a bool holding one MUST clause with the same
     * negation. It does this for the root clause and for children of boosting, NotQuery, dis_max,
     * function score and script score nodes. Through this wrapping, the negation is written out as
     * must_not.
     */
    private static class MustWrapNormalizer implements TreeVisitor {

        /**
         * Set by the first node reached, so that enterUnary can wrap only the root clause.
         */
        private boolean visited = false;

        /**
         * A new normalizer per call, so visited starts false for every tree.
         */
        private static TreeNode normalize(TreeNode treeNode) {
            return treeNode.accept(new MustWrapNormalizer());
        }

        @Override
        public BoolClause enterUnary(BoolClause treeNode) {
            // Only a clause entered before any node has set visited is wrapped here; every later
            // clause passes through.
            if (!visited) {
                visited = true;
                // a negated root clause gets its child wrapped in a bool query
                if (treeNode.isNegative()) return wrapInMust(treeNode);
            }
            return treeNode;
        }

        @Override
        public AbstractQuery visitNode(AbstractQuery treeNode) {
            if (!visited) {
                visited = true;
            }

            // Bool and join nodes are returned unchanged.
            if (!(treeNode instanceof AbstractQuery.BoostingQuery)
                    && !(treeNode instanceof AbstractQuery.NotQuery)
                    && !(treeNode instanceof AbstractQuery.DisMaxQuery)
                    && !(treeNode instanceof AbstractQuery.FunctionScoreQuery2)
                    && !(treeNode instanceof AbstractQuery.ScriptScoreQuery)) return treeNode;

            return normalizeChildren(treeNode);
        }

        /**
         * A negated clause c becomes a negated clause holding bool[negated MUST c], so the outer
         * clause keeps its own flag as well.
         */
        private static BoolClause wrapInMust(BoolClause treeNode) {
            AbstractQuery.BoolQuery bool = new AbstractQuery.BoolQuery();

            BoolClause must = new BoolClause(BoolClause.Occur.MUST, treeNode.isNegative());
            bool.addChild(must);
            must.setChild(treeNode.getChild());

            return treeNode.withChild(bool);
        }

        /**
         * Negated children get the same wrapping as wrapInMust. A negated x under a constant score
         * node becomes a negated clause holding bool[negated MUST x]. Positive children are
         * rebuilt through withChild with their own child.
         */
        private AbstractQuery normalizeChildren(AbstractQuery compound) {
            List<TreeNode> newChildren = new ArrayList<>(compound.children.size());

            for (TreeNode c : compound.children) {

                // Every child of the listed wrapper nodes must be a clause; any other child fails
                // the cast.
                assert c instanceof BoolClause;
                BoolClause node = (BoolClause) c;

                if (node.isNegative()) { // wrap bool negation
                    AbstractQuery.BoolQuery bool = new AbstractQuery.BoolQuery();
                    BoolClause must = new BoolClause(BoolClause.Occur.MUST, node.isNegative());
                    bool.addChild(must);
                    must.setChild(node.getChild());
                    newChildren.add(node.withChild(bool));
                } else {
                    newChildren.add(node.withChild(node.getChild()));
                }
            }

            return compound.withChildren(newChildren);
        }
    }
}
