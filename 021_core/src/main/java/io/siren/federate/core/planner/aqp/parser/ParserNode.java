/*
 * Tree node of a parsed search plan with parent links and an ordered child list. Subclasses supply
 * the Dewey path and the visitor double dispatch.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Base class for the nodes of a parsed search plan.
 */
public abstract class ParserNode {

    protected ParserNode parent;
    protected final List<ParserNode> children = new ArrayList<>();

    public ParserNode() {
    }

    public List<ParserNode> getChildren() {
        return children;
    }

    public void addChild(ParserNode node) {
        // The parent link is set here only, so nodes must be attached through addChild for
        // getParent to work.
        node.parent = this;
        this.children.add(node);
    }

    public ParserNode getParent() {
        return parent;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    public abstract DeweyPath getDeweyPath();

    public abstract <R> R accept(PlanVisitor<R> visitor);

    @Override
    public String toString() {
        // Nested output such as IndexedSearchNode[SearchNode[], AggsJoinRequestNode[]] shows the
        // shape of the tree.
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append('[');
        for (int i = 0; i < children.size(); i++) {
            sb.append(children.get(i));
            if (i + 1 < children.size()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Nodes that do not override this throw when asked for a request.
     */
    public SearchRequest getSearchRequest() {
        throw new UnsupportedOperationException(String.format("Unsupported operation for the parser node [%s]", this));
    }

}
