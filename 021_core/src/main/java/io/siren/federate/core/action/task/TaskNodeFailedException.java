/*
 * Exception that ties a failure to a node by storing the node id as metadata under "es.node".
 * Because it is an ElasticsearchWrapperException, Elasticsearch cause-unwrapping helpers look
 * through it to the wrapped cause.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;

public class TaskNodeFailedException extends ElasticsearchException implements ElasticsearchWrapperException {
    private static final String NODE_METADATA_KEY = "es.node";

    public TaskNodeFailedException(final DiscoveryNode node, final String msg) {
        this(node, msg, null);
    }

    public TaskNodeFailedException(final DiscoveryNode node, final Throwable cause) {
        // Without a message, the wrapped cause carries the detail and the message is empty.
        this(node, "", cause);
    }

    public TaskNodeFailedException(final DiscoveryNode node, final String msg, final Throwable cause) {
        super(msg, cause);
        // The node must not be null, since its id is read here.
        addMetadata(NODE_METADATA_KEY, node.getId());
    }

    public TaskNodeFailedException(StreamInput in) throws IOException {
        // Metadata written by the sending node, including the node id, is restored by the base
        // stream constructor.
        super(in);
    }
}
