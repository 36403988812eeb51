package io.siren.federate.core.planner.join;

import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree of search requests parsed from a search request with joins. The children
 * are the join requests nested in this node's request, in the order they were parsed.
 */
public abstract class ParserNode {

    protected final List<ParserNode> children = new ArrayList<>();

    public List<ParserNode> getChildren() {
        return children;
    }

    public void addChild(ParserNode node) {
        children.add(node);
    }

    public abstract DeweyPath getDeweyPath();

    /**
     * Visits the children first and hands their non-null results to the visitor for this node.
     */
    public abstract <R> R accept(NodeVisitor<R> visitor);
}
