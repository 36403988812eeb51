/*
 * A node of the query expression tree that visitors can rewrite.
 */
package io.siren.federate.core.planner.plan;

import java.util.List;

public interface TreeNode {

  List<TreeNode> getChildren();

  TreeNode accept(final TreeVisitor visitor);
}
