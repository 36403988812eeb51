/*
 * Keeps a named list of transformers in the order they were added, and get(i) returns them in that
 * order. buildGraph in TransformerGraphs uses that order for the nodes of one layer, and
 * duplicates are kept as separate entries.
 */
package io.siren.federate.core.planner.relational.optimizer;

import io.siren.federate.core.planner.relational.optimizer.transformer.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of related transformers sharing the same layer in the
 * {@link TransformerGraphs.TransformerGraph}.
 */
public class TransformerGroup {
    private final String name;
    private final List<Transformer> transformers = new ArrayList<>();

    public TransformerGroup(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean add(final Transformer transformer) {
        return transformers.add(transformer);
    }

    public int size() {
        return transformers.size();
    }

    public Transformer get(final int i) {
        return transformers.get(i);
    }
}
