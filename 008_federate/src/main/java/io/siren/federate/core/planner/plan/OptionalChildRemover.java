/*
 * Drops every OPTIONAL clause from the children of a bool node; other node types pass through
 * unchanged.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;

public class OptionalChildRemover implements TreeVisitor {

    @Override
    public AbstractQuery visitNode(AbstractQuery treeNode) {
        if (treeNode instanceof AbstractQuery.BoolQuery booleanOperator) {
            List<TreeNode> newChildren = new ArrayList<>(booleanOperator.children);

            // Each child is cast to BoolClause. removeIf returns true only when something was
            // removed, so a bool node without OPTIONAL clauses comes back as the same object.
            boolean hasNewChildren =
                    newChildren.removeIf(
                            c -> ((BoolClause) c).getOccur().equals(BoolClause.Occur.OPTIONAL));

            return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
        }
        return treeNode;
    }
}
