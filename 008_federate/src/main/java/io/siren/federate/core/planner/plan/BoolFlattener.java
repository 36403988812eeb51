package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifts the clauses of a nested bool into the parent when every nested clause has the same occur
 * as the clause holding it.
 */
public class BoolFlattener implements TreeVisitor {

	@Override
	public AbstractQuery rewriteNode(AbstractQuery treeNode) {
		if (!(treeNode instanceof AbstractQuery.BoolQuery)) {
			return treeNode;
		}
		boolean hasNewChildren = false;
		List<TreeNode> newChildren = new ArrayList<TreeNode>(treeNode.children.size());
		for (TreeNode childNode : treeNode.children) {
			var scope = ((BoolClause) childNode).getOccur();
			if (((BoolClause) childNode).getQuery() instanceof AbstractQuery.BoolQuery nestedBool) {
				// allMatch is true for an empty nested bool, so an empty nested bool is kept as it is
				// and only a non-empty one is lifted, and only out of a clause that is not negated.
				if (!((BoolClause) childNode).isNegated() && !nestedBool.children.isEmpty() && nestedBool.children.stream().allMatch(sibling -> ((BoolClause)sibling).getOccur().equals(scope))) {
					newChildren.addAll(nestedBool.children);
					hasNewChildren = true;
				} else {
					newChildren.add(childNode);
				}
			} else {
				newChildren.add(childNode);
			}
		}
		return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
	}

}
