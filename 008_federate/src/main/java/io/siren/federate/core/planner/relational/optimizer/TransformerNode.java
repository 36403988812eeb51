package io.siren.federate.core.planner.relational.optimizer;

import io.siren.federate.core.planner.relational.optimizer.transformer.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule node, holding its transformer instance and children.
 */
public class TransformerNode {
    private final Transformer transformer;
    private final List<TransformerNode> children;

    public TransformerNode(final Transformer transformer) {
        this.transformer = transformer;
        children = new ArrayList<>();
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void addChild(final TransformerNode child) {
        children.add(child);
    }

    /**
     * Zero children marks a leaf; the optimizer costs the output of leaf transformers.
     */
    public int size() {
        return children.size();
    }

    /**
     * Children iterator, to hide underlying structure.
     *
     * @return iterator on the children nodes
     */
    public Iterable<TransformerNode> children() {
        // Each loop gets a fresh iterator over the live list, so children added later are seen.
        return children::iterator;
    }
}
