/*
 * Wraps a failure tied to one cluster node and stores that node's id as exception metadata under a
 * fixed key. Because it implements ElasticsearchWrapperException, the library's unwrapping helpers
 * treat it as a wrapper of its cause.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;

public class NodeException extends ElasticsearchException implements ElasticsearchWrapperException {
    private static final String NODE_METADATA_KEY = "es.node";

    public NodeException(DiscoveryNode node, String msg) {
        this(node, msg, null);
    }

    public NodeException(DiscoveryNode node, Throwable cause) {
        // Uses an empty message, so the cause carries the description.
        this(node, "", cause);
    }

    public NodeException(DiscoveryNode node, String msg, Throwable cause) {
        super(msg, cause, new Object[0]);
        // Needs a non-null node, because its id is read at once.
        addMetadata(NODE_METADATA_KEY, node.getId());
    }

    public NodeException(final StreamInput in) throws IOException {
        // The base stream constructor restores the message, the cause and the node id metadata.
        super(in);
    }
}
