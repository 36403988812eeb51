package io.siren.federate.core.planner.rewrite;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Hooks called while walking an expression tree. Each default returns its argument unchanged, so
 * an implementation overrides only what it needs; the node a hook returns takes the place of the
 * visited one. enterClause and exitClause come in pairs around a clause, enterCompound and
 * exitCompound around a compound.
 */
public interface ExpressionVisitor {

    default BoolClause enterClause(BoolClause treeNode) {
        return treeNode;
    }

    default BoolClause exitClause(BoolClause treeNode) {
        return treeNode;
    }

    default <O extends CompoundNode<O>> CompoundNode<O> enterCompound(CompoundNode<O> treeNode) {
        return treeNode;
    }

    default <O extends CompoundNode<O>> CompoundNode<O> exitCompound(CompoundNode<O> treeNode) {
        return treeNode;
    }

    /**
     * Called for each operand; hands on to visit.
     */
    default <O extends QueryBuilder> QueryOperand<O> visitOperand(QueryOperand<O> treeNode) {
        return visit(treeNode);
    }

    default <O extends QueryBuilder> QueryOperand<O> visit(QueryOperand<O> treeNode) {
        return treeNode;
    }
}
