/*
 * Drops every OPTIONAL clause from bool groups as they are entered and leaves other compound types
 * untouched.
 */
package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.List;

/**
 *  Traverses the tree and removes children with {@link Occur#OPTIONAL} occurrences.
 */
public class OptionalClauseRemover implements ExpressionVisitor {

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> enterCompound(CompoundNode<O> treeNode) {
        if (treeNode instanceof CompoundNode.BoolGroup) {
            CompoundNode.BoolGroup booleanOperator = (CompoundNode.BoolGroup) treeNode;
            // The child list is copied, so the node's own children are not modified; removeIf
            // reports whether anything was removed, and the node is rebuilt only then.
            List<ExpressionNode<?>> newChildren = new ArrayList<>(booleanOperator.children);
            boolean hasNewChildren =
                    newChildren.removeIf(
                            c -> ((BoolClause) c).getOccur().equals(Occur.OPTIONAL));
            return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
        }
        return treeNode;
    }
}
