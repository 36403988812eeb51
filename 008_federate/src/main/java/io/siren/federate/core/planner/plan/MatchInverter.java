/*
 * On entering a negated clause whose child is a match_all or match_none leaf, puts in the opposite
 * leaf and flips the negation. A negated match_all therefore becomes a positive match_none, and
 * the reverse.
 */
package io.siren.federate.core.planner.plan;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

public class MatchInverter implements TreeVisitor {

    @Override
    public BoolClause enterUnary(BoolClause treeNode) {
        if (treeNode.getChild() instanceof QueryOperandNode<?> operandExpressionTreeNode) {
            if (operandExpressionTreeNode.getOperand() instanceof MatchAllQueryBuilder) {
                // A positive match_all clause is left unchanged; only the negated form is
                // rewritten here.
                if (treeNode.isNegative()) {
                    BoolClause copy =
                            treeNode.withChild(new QueryOperandNode<>(new MatchNoneQueryBuilder()));
                    copy.toggleNegation();
                    return copy;
                }
            } else if (operandExpressionTreeNode.getOperand() instanceof MatchNoneQueryBuilder) {
                if (treeNode.isNegative()) {
                    BoolClause copy =
                            treeNode.withChild(new QueryOperandNode<>(new MatchAllQueryBuilder()));
                    copy.toggleNegation();
                    return copy;
                }
            }
        }
        return treeNode;
    }

}
