/*
 * Turns an expression tree of leaf, unary operator and compound nodes into one Elasticsearch
 * QueryBuilder. toQueryBuilder first runs PureNegativeRewriter over the tree. That pass moves
 * negated operands of several non-bool compounds, and a negated first-visited operator, into bool
 * nodes. It then walks the result with a fresh transposer. During the walk a stack of builders is
 * kept: visitLeaf pushes each leaf's query, and endVisitCompound pops the builders of a compound's
 * operands and pushes the compound's own builder in their place. When the walk ends, the single
 * builder left on the stack is returned.
 */
package io.siren.federate.core.planner.calcite.expression;

import io.siren.federate.core.index.query.CacheQueryBuilder;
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
 * Only visitLeaf and endVisitCompound are overridden, so only leaves and compounds put builders on
 * the stack; unary operator nodes contribute their occurrence and negation flag, which boolQuery
 * reads from its children.
 */
public class QueryBuilderTransposer implements TreeVisitor {

    /**
     * Holds the builders of finished subtrees; because operands are finished in order, the last
     * operand's builder is on top when its parent is ended.
     */
    private final Deque<QueryBuilder> queryStack = new ArrayDeque<>();

    /**
     * Instances are created only by toQueryBuilder, one per conversion, since the stack is state
     * of a single walk.
     */
    private QueryBuilderTransposer() {}

    public static QueryBuilder toQueryBuilder(final TreeNode<?> treeNode) {
        // The rewrite must run before the walk. The builders for boosting, constant score,
        // dis_max, function score and script score ignore negation, so negated children of those
        // nodes have to be moved into a bool first.
        final TreeNode<?> preProcessedTreeNode = PureNegativeRewriter.preProcess(treeNode);
        final QueryBuilderTransposer transposeToQueryBuilder = new QueryBuilderTransposer();
        preProcessedTreeNode.acceptVisitor(transposeToQueryBuilder);
        // The assertion in popResult fails if the walk left anything other than one builder.
        return transposeToQueryBuilder.popResult();
    }

    private QueryBuilder popResult() {
        // More than one builder here would mean some operand builders were pushed but never
        // consumed by a parent.
        assert queryStack.size() == 1;
        return queryStack.pop();
    }

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> endVisitCompound(final CompoundNode<O> treeNode) {
        // Every branch except the cache one pops its operands' builders from the top of the stack
        // and pushes one builder back, keeping the stack balanced for the parent.
        if (treeNode instanceof CompoundNode.BoolNode bool) {
            queryStack.push(boolQuery(bool));
        } else if (treeNode instanceof CompoundNode.BoostingNode boosting) {
            queryStack.push(boostingQuery(boosting));
        } else if (treeNode instanceof CompoundNode.ConstantScoreNode constant) {
            queryStack.push(constantScoreQuery(constant));
        } else if (treeNode instanceof CompoundNode.DisMaxNode dismax) {
            queryStack.push(disMaxQuery(dismax));
        } else if (treeNode instanceof CompoundNode.FunctionScoreNode functionScore) {
            queryStack.push(functionScoreQuery(functionScore));
        } else if (treeNode instanceof CompoundNode.JoinNode join) {
            queryStack.push(joinQuery(join));
        } else if (treeNode instanceof CompoundNode.ScriptScoreNode scriptScore) {
            queryStack.push(scriptScoreQuery(scriptScore));
        } else if (treeNode instanceof CompoundNode.CacheQueryNode cacheQuery) {
            queryStack.push(cacheQuery(cacheQuery));
        } else {
            // A compound type without a branch here stops the whole conversion.
            throw new IllegalArgumentException("Unexpected CompoundOperatorExpressionTreeNode");
        }
        return treeNode;
    }

    private QueryBuilder boolQuery(final CompoundNode.BoolNode bool) {
        final BoolQueryBuilder boolQueryBuilder = new org.elasticsearch.index.query.BoolQueryBuilder();

        boolQueryBuilder.queryName(bool.getQueryName());
        boolQueryBuilder.boost(bool.getBoost());
        boolQueryBuilder.adjustPureNegative(bool.isAdjustPureNegative());
        boolQueryBuilder.minimumShouldMatch(bool.getMinimumShouldMatch());

        // Children are read from last to first because the last child's builder is on top; with
        // children [A, B, C] the pops give C, B, A, each paired with its own operator, so clauses
        // enter each list in reverse child order.
        for (int i = bool.getChildren().size() - 1; i >= 0; i--) {
            // Every child of a bool node must be a unary operator; the cast fails otherwise.
            final UnaryOperatorNode unaryOperatorExpression = (UnaryOperatorNode) bool.getChildren().get(i);
            if (unaryOperatorExpression.isNegated()) {
                switch (unaryOperatorExpression.getOccurrence()) {
                    // A negated MUST and a negated FILTER both become must_not clauses, so the
                    // distinction between them is not kept once negated.
                    case MUST:
                    case FILTER:
                        boolQueryBuilder.mustNot(queryStack.pop());
                        break;
                    case SHOULD:
                    case OPTIONAL:
                        // A negated should cannot be a bare must_not on this bool, which would
                        // make it required; it becomes a should clause that matches everything
                        // (match_all) except the operand's documents.
                        boolQueryBuilder.should(QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery()).mustNot(queryStack.pop()));
                        break;
                }
            } else {
                switch (unaryOperatorExpression.getOccurrence()) {
                    case MUST:
                        boolQueryBuilder.must(queryStack.pop());
                        break;
                    case FILTER:
                        boolQueryBuilder.filter(queryStack.pop());
                        break;
                    case SHOULD:
                    case OPTIONAL:
                        boolQueryBuilder.should(queryStack.pop());
                        break;
                }
            }
        }
        return boolQueryBuilder;
    }

    private QueryBuilder boostingQuery(final CompoundNode.BoostingNode boosting) {
        // The negative operand was visited last, so it is on top and popped first; the first
        // operand becomes the positive query.
        final QueryBuilder negativeQuery = queryStack.pop();
        final QueryBuilder positiveQuery = queryStack.pop();
        final BoostingQueryBuilder queryBuilder = new BoostingQueryBuilder(positiveQuery, negativeQuery);
        queryBuilder.negativeBoost(boosting.getNegativeBoost());
        queryBuilder.boost(boosting.getBoost());
        queryBuilder.queryName(boosting.getQueryName());
        return queryBuilder;
    }

    private QueryBuilder constantScoreQuery(final CompoundNode.ConstantScoreNode constant) {
        // Consumes exactly one operand builder; the node's own negation flag is not read here.
        final ConstantScoreQueryBuilder queryBuilder = new ConstantScoreQueryBuilder(queryStack.pop());

        queryBuilder.boost(constant.getBoost());
        queryBuilder.queryName(constant.getQueryName());
        return queryBuilder;
    }

    private QueryBuilder disMaxQuery(final CompoundNode.DisMaxNode dismax) {
        final DisMaxQueryBuilder queryBuilder = new DisMaxQueryBuilder();
        queryBuilder.queryName(dismax.getQueryName());
        queryBuilder.boost(dismax.getBoost());
        queryBuilder.tieBreaker(dismax.getTieBreaker());
        for (int i = dismax.getChildren().size() - 1; i >= 0; i--) {
            // One pop per child, so the dis_max queries are added from the last child to the
            // first.
            queryBuilder.add(queryStack.pop());
        }
        return queryBuilder;
    }

    private QueryBuilder functionScoreQuery(final CompoundNode.FunctionScoreNode functionScore) {
        final FunctionScoreQueryBuilder queryBuilder = new FunctionScoreQueryBuilder(
            queryStack.pop(),
            functionScore.getFunctions()
        );
        queryBuilder.boost(functionScore.getBoost());
        queryBuilder.queryName(functionScore.getQueryName());
        queryBuilder.maxBoost(functionScore.getMaxBoost());
        queryBuilder.scoreMode(functionScore.getScoreMode());
        queryBuilder.boostMode(functionScore.getBoostMode());
        // The minimum score is set only when the node carries one, otherwise the builder keeps its
        // own default.
        if (functionScore.getMinScore() != null) {
            queryBuilder.setMinScore(functionScore.getMinScore());
        }
        return queryBuilder;
    }

    private QueryBuilder joinQuery(final CompoundNode.JoinNode join) {
        final JoinQueryBuilder queryBuilder = new JoinQueryBuilder();
        queryBuilder.boost(join.getBoost());
        queryBuilder.queryName(join.getQueryName());

        queryBuilder.joinType(join.getJoinType());
        // Only the first join condition is read, so a join node needs at least one condition and
        // further ones play no part in the built query.
        queryBuilder.on(
            ((JoinCondition) join.getConditions().get(0)).getLeftField(),
            ((JoinCondition) join.getConditions().get(0)).getRightField()
        );

        queryBuilder.getSearchRequest().indices(join.getIndices());
        // The operand's builder becomes the query of the join's inner search request over the
        // node's indices, not a clause of the outer query.
        queryBuilder.getSearchRequest().source().query(queryStack.pop());
        return queryBuilder;
    }

    private QueryBuilder scriptScoreQuery(final CompoundNode.ScriptScoreNode scriptScore) {
        final ScriptScoreQueryBuilder queryBuilder = new ScriptScoreQueryBuilder(queryStack.pop(), scriptScore.getScript());
        queryBuilder.boost(scriptScore.getBoost());
        queryBuilder.queryName(scriptScore.getQueryName());
        // As in functionScoreQuery, a missing minimum score leaves the builder's default in place.
        if (scriptScore.getMinScore() != null) {
            queryBuilder.setMinScore(scriptScore.getMinScore());
        }
        return queryBuilder;
    }

    private QueryBuilder cacheQuery(final CompoundNode.CacheQueryNode cacheQuery) {
        // Pops nothing from the stack: the cached query comes from the node itself, and the query
        // name is fixed whatever name the node holds.
        final CacheQueryBuilder queryBuilder = new CacheQueryBuilder(cacheQuery.getQuery());
        queryBuilder.boost(cacheQuery.getBoost());
        queryBuilder.queryName("cached_query");
        return queryBuilder;
    }

    @Override
    public <O extends QueryBuilder> LeafNode<O> visitLeaf(final LeafNode<O> treeNode) {
        // Leaves push their ready-made query as is; these are the only builders not created in
        // this class.
        queryStack.push(treeNode.getQuery());
        return treeNode;
    }

    /**
     * A pre-processing pass that wraps negated operator nodes (a negated root, or the negated
     * children of boosting, constant score, dis_max, function score and script score nodes) into
     * a bool node holding a must clause.
     */
    private static class PureNegativeRewriter implements TreeVisitor {
        /**
         * Set by whichever node this visitor reaches first, so visitOperator wraps a negated
         * operator only if it is that first node; a compound reached first also sets it, leaving
         * negated operators below to wrapCompoundChildren or boolQuery.
         */
        private boolean visited = false;

        private static TreeNode preProcess(final TreeNode<?> treeNode) {
            return treeNode.acceptVisitor(new PureNegativeRewriter());
        }

        @Override
        public UnaryOperatorNode visitOperator(final UnaryOperatorNode treeNode) {
            if (!visited) {
                visited = true;
                if (treeNode.isNegated()) {
                    return wrapPureNegative(treeNode);
                }
            }
            return treeNode;
        }

        @Override
        public <O extends CompoundNode<O>> CompoundNode<O> visitCompound(final CompoundNode<O> treeNode) {
            if (!visited) {
                visited = true;
            }
            // Bool nodes are not listed because boolQuery reads its operands' negation flags
            // itself; these five builders take only the popped query.
            if ((treeNode instanceof CompoundNode.BoostingNode)
                    || (treeNode instanceof CompoundNode.ConstantScoreNode)
                    || (treeNode instanceof CompoundNode.DisMaxNode)
                    || (treeNode instanceof CompoundNode.FunctionScoreNode)
                    || (treeNode instanceof CompoundNode.ScriptScoreNode)) {
                return wrapCompoundChildren(treeNode);
            }
            return treeNode;
        }

        private static UnaryOperatorNode wrapPureNegative(final UnaryOperatorNode treeNode) {
            final CompoundNode.BoolNode bool = new CompoundNode.BoolNode();
            // The new MUST operator copies the original negation flag and takes over the original
            // operand, so boolQuery later emits that operand as a must_not clause of the new bool.
            final UnaryOperatorNode must = new UnaryOperatorNode(UnaryOperatorNode.Occurrence.MUST, treeNode.isNegated());
            bool.addChild(must);
            must.setChild(treeNode.getChild());
            // The original operator is rebuilt via withChild with the new bool as its operand.
            return treeNode.withChild(bool);
        }

        private <O extends CompoundNode<O>> CompoundNode<O> wrapCompoundChildren(final CompoundNode<O> compound) {
            final List<TreeNode<?>> newChildren = new ArrayList<>(compound.children.size());
            for (TreeNode<?> c : compound.children) {
                // Operands of these compounds must be unary operators; the cast on the next line
                // fails otherwise.
                assert (c instanceof UnaryOperatorNode);
                final UnaryOperatorNode node = (UnaryOperatorNode) c;
                if (node.isNegated()) {
                    final CompoundNode.BoolNode bool = new CompoundNode.BoolNode();
                    final UnaryOperatorNode must = new UnaryOperatorNode(UnaryOperatorNode.Occurrence.MUST, node.isNegated());
                    bool.addChild(must);
                    must.setChild(node.getChild());
                    // For a negated operand X this yields the operator rebuilt around bool[MUST,
                    // negated: X], which boolQuery emits as a bool with X in must_not, so the
                    // enclosing builder receives a query already carrying the negation.
                    newChildren.add(node.withChild(bool));
                } else {
                    // Non-negated operands go through the same withChild rebuild, keeping every
                    // operand in its original position.
                    newChildren.add(node.withChild(node.getChild()));
                }
            }
            // The compound is rebuilt with the new list rather than changed in place.
            return compound.withChildren(newChildren);
        }
    }
}
