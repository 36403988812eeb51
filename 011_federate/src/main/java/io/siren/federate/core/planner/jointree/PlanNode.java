/*
 * Base of the join plan tree. Each node keeps its children in the order they are added and a link
 * to its parent, which is set when the node is added. Subclasses supply the search request,
 * concrete indices, schema future and path key, and dispatch visitors. toString prints the tree
 * shape by class name, for example SearchNode[JoinNode[]].
 */
package io.siren.federate.core.planner.jointree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.search.SearchRequest;

public abstract class PlanNode {
    protected PlanNode parent;
    protected final List<PlanNode> children = new ArrayList<>();

    public List<PlanNode> getChildren() {
        return children;
    }

    /**
     * Replaces any earlier parent; adding the same node twice lists it twice.
     */
    public void addChild(PlanNode node) {
        node.parent = this;
        children.add(node);
    }

    public PlanNode getParent() {
        return parent;
    }

    public abstract <R> R accept(PlanVisitor<R> visitor);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append('[');
        for (int i = 0; i < children.size(); i++) {
            sb.append(children.get(i));
            if (i + 1 < children.size()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    public abstract String[] getConcreteIndices();

    public abstract String getPathKey();

    public abstract CompletableFuture<FieldCapsSchema> getSchemaFuture();

    public abstract SearchRequest getSearchRequest();
}
