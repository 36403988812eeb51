package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.FieldMetadataMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.search.SearchRequest;

/**
 * A node of the join tree of a search request: the root search, and a child for each join of its
 * query, in the order the joins appear.
 */
public abstract class PlanNode {

    protected PlanNode parent;
    protected final List<PlanNode> children = new ArrayList<>();

    public List<PlanNode> getChildren() {
        return children;
    }

    public PlanNode getParent() {
        return parent;
    }

    /**
     * Sets this node as the parent of the given one and appends it to the children.
     */
    public void addChild(PlanNode node) {
        node.parent = this;
        children.add(node);
    }

    public abstract SearchRequest getSearchRequest();

    public abstract String[] getResolvedIndices();

    public abstract CompletableFuture<FieldMetadataMap> getIndexSchemaFuture();

    /**
     * Visits the children first, then this node with their results.
     */
    public abstract <R> R foldChildren(PlanVisitor<R> visitor);

    /**
     * Visits this node first, then its children.
     */
    public abstract void accept(PlanVisitor<Void> visitor);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(children.get(i));
        }
        return sb.append(']').toString();
    }
}
