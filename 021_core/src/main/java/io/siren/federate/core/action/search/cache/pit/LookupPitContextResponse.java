/*
 * Collects per-node results of the pit context lookup: shard counts, shard failures and an
 * optional pit context. Counts and failures are merged across all node responses. The pit context
 * is taken from the first node response alone. The outer response throws on both serialisation
 * hooks, so it can only be used where the node replies are gathered. Node responses do serialise:
 * three variable-length ints, the failure list, then the optional context.
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class LookupPitContextResponse extends BaseNodesResponse<LookupPitContextResponse.LookupPitContextNodeResponse>
        implements ToXContentObject {

    public LookupPitContextResponse(final ClusterName clusterName, final List<LookupPitContextNodeResponse> nodes,
            final List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public int getTotalShards() {
        // Summed over the node responses on each call; the successful and failed getters work the
        // same way.
        return getNodes().stream().mapToInt(rsp -> rsp.getTotalShards()).sum();
    }

    public int getSuccessfulShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getSuccessfulShards()).sum();
    }

    public int getFailedShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getFailedShards()).sum();
    }

    public List<DefaultShardOperationFailedException> getShardFailures() {
        // A new list is built on each call, with failures in node response order; a node whose
        // failure list is null would throw here.
        List<DefaultShardOperationFailedException> exceptions = new ArrayList<DefaultShardOperationFailedException>();
        getNodes().forEach(rsp -> exceptions.addAll(rsp.getShardFailures()));
        return exceptions;
    }

    public Optional<PitExecutionContext.PitContext> getPitContext() {
        // With no node response there is no context to return, so this throws rather than
        // returning an empty Optional.
        if (getNodes().size() == 0) {
            throw new ElasticsearchException("Failed to lookup the pit context : no node response");
        }
        // Only the first node's answer is used; if it has no context the result is empty even when
        // a later node holds one.
        return getNodes().get(0).getPitContext();
    }

    public RestStatus getStatus() {
        // Example: one node with 2 shards and 0 successes gives SERVICE_UNAVAILABLE; with no node
        // responses the total is 0, so the result is OK.
        return getNodes().size() > 0 && getSuccessfulShards() == 0 && getTotalShards() > 0 ? RestStatus.SERVICE_UNAVAILABLE
                : RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        // The skipped count is always 0 and no failure list is passed, so shard failures are not
        // rendered.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0,
                getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    @Override
    protected List<LookupPitContextNodeResponse> readNodesFrom(final StreamInput in) throws IOException {
        // Reading the outer response from a stream always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("LookupPitContextResponse cannot be serialized");
    }

    @Override
    protected void writeNodesTo(final StreamOutput out, final List<LookupPitContextNodeResponse> nodes) throws IOException {
        // Writing the outer response always throws UnsupportedOperationException, as reading does.
        throw new UnsupportedOperationException("LookupPitContextResponse cannot be serialized");
    }

    public static class LookupPitContextNodeResponse extends BaseNodeResponse {

        private final int totalShards;
        private final int successfulShards;
        private final int failedShards;
        /**
         * Held as passed in; writeTo serialises it, so it must not be null when the response is
         * sent.
         */
        private final List<DefaultShardOperationFailedException> shardFailures;
        /**
         * May be null when the node has no cached context; the getter wraps it in an Optional.
         */
        private final PitExecutionContext.PitContext pitContext;

        public LookupPitContextNodeResponse(final DiscoveryNode node, final int totalShards, final int successfulShards,
                final int failedShards, final List<DefaultShardOperationFailedException> shardFailures,
                final PitExecutionContext.PitContext pitContext) {
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
            this.shardFailures = shardFailures;
            this.pitContext = pitContext;
        }

        public LookupPitContextNodeResponse(final StreamInput in) throws IOException {
            super(in);
            totalShards = in.readVInt();
            successfulShards = in.readVInt();
            failedShards = in.readVInt();
            // Read in the order writeTo writes: counts, then failures.
            shardFailures = in.readCollectionAsList(DefaultShardOperationFailedException::readShardOperationFailed);
            // The context is read as an optional value, so a node without a context round-trips as
            // null.
            pitContext = in.readOptionalWriteable(PitExecutionContext.PitContext::readFrom);
        }

        public int getTotalShards() {
            return totalShards;
        }

        public int getSuccessfulShards() {
            return successfulShards;
        }

        public int getFailedShards() {
            return failedShards;
        }

        public List<DefaultShardOperationFailedException> getShardFailures() {
            return shardFailures;
        }

        public Optional<PitExecutionContext.PitContext> getPitContext() {
            return Optional.ofNullable(pitContext);
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVInt(totalShards);
            out.writeVInt(successfulShards);
            out.writeVInt(failedShards);
            out.writeCollection(shardFailures);
            out.writeOptionalWriteable(pitContext);
        }

    }

}
