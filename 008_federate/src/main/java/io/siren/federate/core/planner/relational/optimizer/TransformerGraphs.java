package io.siren.federate.core.planner.relational.optimizer;

/**
 * Given a list of {@link TransformerGroup} instances, build an ordered graph where
 * single transformer instances are nodes. The last list of transformers is the list
 * of leafs.
 */
public class TransformerGraphs {

    /**
     * Build a graph of rules and return access to its root nodes.
     *
     * @param vectors list of list of rules
     * @return access to the graph root nodes
     */
    public static TransformerGraph buildGraph(TransformerGroup... vectors) {
        // Checked only with assertions enabled; otherwise an empty array fails at vectors[0].
        assert (vectors != null && vectors.length > 0) : "unexpected empty vectors";

        // initialize root nodes
        TransformerNode[] rootNodes = new TransformerNode[vectors[0].size()];
        for (int i = 0; i < vectors[0].size(); i++) {
            rootNodes[i] = new TransformerNode(vectors[0].get(i));
        }

        // connect with the other layers, each node to every node of the previous layer
        TransformerNode[] parentNodes = rootNodes;
        // Each node gets every node of the next layer as a child, so groups of 2, 3 and 2 give 12
        // root-to-leaf paths. An empty group leaves the previous layer childless, making it the
        // leaves.
        for (int level = 1; level < vectors.length; level++) {
            TransformerNode[] childNodes = new TransformerNode[vectors[level].size()];
            for (int j = 0; j < vectors[level].size(); j++) {
                childNodes[j] = new TransformerNode(vectors[level].get(j));
                for (TransformerNode parentNode : parentNodes) {
                    parentNode.addChild(childNodes[j]);
                }
            }
            parentNodes = childNodes;
        }

        return new TransformerGraph(rootNodes);
    }

    /**
     * Data structure holding the root nodes of the rule graph.
     */
    public static final class TransformerGraph {
        private final TransformerNode[] rootNodes;

        public TransformerGraph(TransformerNode[] rootNodes) {
            this.rootNodes = rootNodes;
        }

        /**
         * Returns the internal array, not a copy.
         */
        public TransformerNode[] getRootNodes() {
            return rootNodes;
        }
    }
}
