/*
 * Base for responses gathered from several nodes. It sums the task metrics of the nodes that
 * answered and renders the cluster name, one object per node keyed by node id, and an exceptions
 * object for nodes that failed. `isCancelled` is left to subclasses.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Base class for federate task nodes responses
 */
public abstract class TaskNodesResponse<Response extends TaskNodesResponse.TaskNodeResponse> extends BaseNodesResponse<Response>
        implements TaskMetricsProvider, ToXContentObject {

    protected TaskNodesResponse(ClusterName clusterName, List<Response> nodes, List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    protected TaskNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public long getBytesRead() {
        // Only successful node responses are summed; failed nodes add nothing, so two nodes with
        // 40 and 60 bytes and one failed node give 100.
        return getNodes().stream()
                .mapToLong(res -> res.getBytesRead())
                .sum();
    }

    @Override
    public long getDocumentCount() {
        return getNodes().stream()
                .mapToLong(res -> res.getDocumentCount())
                .sum();
    }

    @Override
    public long getTookNanos() {
        return getNodes().stream()
                .mapToLong(res -> res.getTookNanos())
                .sum();
    }

    @Override
    public long getSearchCount() {
        return getNodes().stream()
                .mapToLong(res -> res.getSearchCount())
                .sum();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        writeNodesXContent(builder, params);
        builder.endObject();
        return builder;
    }

    private XContentBuilder writeNodesXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The resulting shape is an object with cluster_name, then nodes keyed by node id, then
        // exceptions keyed by node id when present.
        builder.field("cluster_name", getClusterName().value());

        builder.startObject("nodes");
        for (final Response node : getNodes()) {
            // Each node's object is keyed by its id, and its name is always written before the
            // subclass fields.
            builder.startObject(node.getNode().getId());
            builder.field("name", node.getNode().getName());
            // The subclass writes its fields inside the already opened node object and must leave
            // that object open; its returned builder is the one used from here on.
            builder = node.writeXContent(builder, params);
            builder.endObject();
        }
        builder.endObject();

        // The exceptions object is left out entirely when no node failed.
        if (hasFailures()) {
            builder.startObject("exceptions");
            for (final FailedNodeException exception : failures()) {
                builder.startObject(exception.nodeId());
                exception.toXContent(builder, params);
                builder.endObject();
            }
            builder.endObject();
        }
        return builder;
    }

    public static abstract class TaskNodeResponse extends BaseNodeResponse implements TaskMetricsProvider {

        protected TaskNodeResponse(DiscoveryNode node) {
            super(node);
        }

        protected TaskNodeResponse(StreamInput in) throws IOException {
            super(in);
        }

        /**
         * Implementations write fields only and return the builder; opening and closing the
         * enclosing object is done by the caller.
         */
        public abstract XContentBuilder writeXContent(XContentBuilder builder, ToXContent.Params params) throws IOException;
    }
}
