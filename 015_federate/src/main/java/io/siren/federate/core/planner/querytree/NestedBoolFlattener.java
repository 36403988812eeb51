/*
 * Inlines nested bool queries one level into an enclosing bool query. A nested clause is lifted
 * only when it is not negated, is non-empty, and every inner clause carries the same occur as the
 * clause wrapping it. Nodes that are not bool queries, and bool queries where nothing qualifies,
 * are returned as they are.
 */
package io.siren.federate.core.planner.querytree;

import java.util.ArrayList;
import java.util.List;

public class NestedBoolFlattener implements PlanRewriter {
    @Override
    public CompoundQuery rewrite(CompoundQuery treeNode) {
        if (!(treeNode instanceof CompoundQuery.BoolQuery)) {
            return treeNode;
        }

        boolean hasNewChildren = false;
        List<ExpressionTree> newChildren = new ArrayList<>(treeNode.children.size());
        for (ExpressionTree c : treeNode.children) {
            BoolClause.Occur scope = ((BoolClause) c).getOccur();
            if (((BoolClause) c).getExpression() instanceof CompoundQuery.BoolQuery nestedBool) {
                // Inline a non-empty nested bool when all its clauses share the enclosing clause's occur and it is not negated
                if (!((BoolClause) c).isNegated() && !nestedBool.children.isEmpty() && nestedBool.children.stream().allMatch(n -> ((BoolClause) n).getOccur().equals(scope))) {
                    newChildren.addAll(nestedBool.children);
                    hasNewChildren = true;
                } else {
                    newChildren.add(c);
                }
            } else {
                newChildren.add(c);
            }
        }

        if (hasNewChildren) {
            return treeNode.withChildren(newChildren);
        } else {
            return treeNode;
        }
    }
}
