/*
 * Prepares a filtering expression tree by replacing every clause whose operand is a join query
 * builder with a constant query. It first normalizes the tree in FILTERING mode. It then swaps
 * each such operand for match_none when the clause is negated and for match_all otherwise, and
 * normalizes again so the new constant operands go through the same pass. The rewriter holds no
 * state, so one shared instance serves every call.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.BaseJoinQueryBuilder;
import io.siren.federate.core.planner.querytree.BoolClause;
import io.siren.federate.core.planner.querytree.ExpressionTree;
import io.siren.federate.core.planner.querytree.ExpressionTreeUtil;
import io.siren.federate.core.planner.querytree.OperandExpression;
import io.siren.federate.core.planner.querytree.PlanRewriter;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

public class ExpressionNormalizer {

    private static final MatchAllNoneRewriter REWRITER = new MatchAllNoneRewriter();

    private ExpressionNormalizer() {

    }

    public static ExpressionTree normalize(ExpressionTree expressionTree) {
        ExpressionTree normalizedExpressionTree = ExpressionTreeUtil.normalize(
                expressionTree, ExpressionTreeUtil.NormalizationMode.FILTERING);
        normalizedExpressionTree = normalizedExpressionTree.rewrite(REWRITER);
        normalizedExpressionTree = ExpressionTreeUtil.normalize(normalizedExpressionTree,
                ExpressionTreeUtil.NormalizationMode.FILTERING);
        return normalizedExpressionTree;
    }

    private static class MatchAllNoneRewriter implements PlanRewriter {
        @Override
        public BoolClause rewrite(BoolClause treeNode) {
            if (treeNode.getOperand() instanceof OperandExpression op) {
                // Negation is checked first; otherwise a negated join clause would fall through to
                // the match_all branch below. A negated join clause gets match_none and a plain
                // one gets match_all.
                if (op.getQueryBuilder() instanceof BaseJoinQueryBuilder && treeNode.isNegated()) {
                    return treeNode.withOperand(new OperandExpression<>(new MatchNoneQueryBuilder()));
                }
                if (op.getQueryBuilder() instanceof BaseJoinQueryBuilder) {
                    return treeNode.withOperand(new OperandExpression<>(new MatchAllQueryBuilder()));
                }
            }
            // Clauses with any other operand are returned unchanged.
            return treeNode;
        }
    }
}
