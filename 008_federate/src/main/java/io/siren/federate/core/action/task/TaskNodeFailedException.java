package io.siren.federate.core.action.task;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * The exception that represents a failure during the execution of a task node request.
 * It is a wrapper that records the id of the failing node as metadata.
 */

public class TaskNodeFailedException extends ElasticsearchException implements ElasticsearchWrapperException {

    private static final String NODE_METADATA_KEY = "es.node";

    public TaskNodeFailedException(DiscoveryNode node, String msg) {
        this(node, msg, null);
    }

    public TaskNodeFailedException(DiscoveryNode node, Throwable cause) {
        // When only a cause is given, the message is empty.
        this(node, "", cause);
    }

    /**
     * The node must not be null because its id is read here.
     */
    public TaskNodeFailedException(DiscoveryNode node, String msg, Throwable cause) {
        super(msg, cause);

        // The node id is kept as exception metadata under "es.node", so it travels with the
        // exception when it is serialised.
        addMetadata(NODE_METADATA_KEY, node.getId());
    }

    /**
     * Read from a stream.
     */
    public TaskNodeFailedException(StreamInput in) throws IOException {
        super(in);
    }

}
