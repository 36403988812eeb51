package io.siren.federate.core.planner.rewrite;

import java.util.List;

/**
 * A node of the rewrite tree, where T is the type of the node that accept returns in its place.
 */
public interface TreeNode<T extends TreeNode<?>> {

    List<TreeNode<?>> getChildren();

    /**
     * Visits this node and its children; returns this node when nothing changed, else the rewritten
     * node.
     */
    T accept(TreeVisitor visitor);
}
