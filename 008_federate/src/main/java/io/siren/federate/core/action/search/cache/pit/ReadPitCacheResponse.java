/*
 * Gathers each node's answer to a pit cache lookup into one response. A node answer holds shard
 * counts, a list of shard failures and, if found, the pit context. The outer response sums the
 * counts, concatenates the failures and exposes the pit context of the first node answer. Status
 * and the rendered broadcast header derive from the summed counts. Node answers are serialized as
 * a list, each in a fixed field order.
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

public class ReadPitCacheResponse extends
        BaseNodesResponse<ReadPitCacheResponse.ReadPitCacheNodeResponse> implements ToXContentObject {

    public ReadPitCacheResponse(final ClusterName clusterName,
            final List<ReadPitCacheNodeResponse> nodes, final List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public ReadPitCacheResponse(final StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Each getter sums one counter over the node answers; a node that failed outright has no
     * answer and adds nothing.
     */
    public int getTotalShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getTotalShards()).sum();
    }

    public int getSuccessfulShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getSuccessfulShards()).sum();
    }

    public int getFailedShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getFailedShards()).sum();
    }

    /**
     * Builds a fresh list, appending each node's failures in node-answer order, so changing it
     * does not touch the node answers.
     */
    public List<DefaultShardOperationFailedException> getShardFailures() {
        final List<DefaultShardOperationFailedException> exceptions = new ArrayList<>();
        getNodes().forEach(rsp -> exceptions.addAll(rsp.getShardFailures()));
        return exceptions;
    }

    /**
     * Throws when no node answered at all. Otherwise it reads only the first node answer, so the
     * result is empty whenever that node found no pit context, even if a later node did.
     */
    public Optional<PitExecutionContext.PitContext> getPitContext() {
        if (getNodes().size() == 0) {
            throw new ElasticsearchException("Failed to lookup the pit context : no node response");
        }
        return getNodes().get(0).getPitContext();
    }

    public RestStatus status() {
        // Returns OK when no node answered. Otherwise 503 requires some shard attempted and none
        // successful, for example total 2 and successful 0.
        if (getNodes().size() > 0 && getSuccessfulShards() == 0 && getTotalShards() > 0) {
            return RestStatus.SERVICE_UNAVAILABLE;
        }
        return RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
            throws IOException {
        builder.startObject();
        // Renders the totals with skipped fixed at 0 and without per-shard details, even though
        // getShardFailures holds them.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(),
                getSuccessfulShards(), 0, getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    @Override
    protected List<ReadPitCacheNodeResponse> readNodesFrom(final StreamInput in)
            throws IOException {
        return in.readCollectionAsList(ReadPitCacheNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ReadPitCacheNodeResponse> nodes)
            throws IOException {
        out.writeCollection(nodes);
    }

    public static class ReadPitCacheNodeResponse extends BaseNodeResponse {

        private final int totalShards;

        private final int successfulShards;

        private final int failedShards;

        /**
         * One entry per shard of this node that could not be read.
         */
        private final List<DefaultShardOperationFailedException> shardFailures;

        /**
         * Null when this node found no pit context; getPitContext exposes it as an Optional and
         * writeTo writes it as an optional value.
         */
        private final PitExecutionContext.PitContext pitContext;

        public ReadPitCacheNodeResponse(final DiscoveryNode node,
                final int totalShards, final int successfulShards, final int failedShards,
                final List<DefaultShardOperationFailedException> shardFailures,
                final PitExecutionContext.PitContext pitContext) {
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
            this.shardFailures = shardFailures;
            this.pitContext = pitContext;
        }

        /**
         * Reads the base fields, three variable-length counts, the failure list, then the optional
         * pit context, the same order writeTo uses.
         */
        public ReadPitCacheNodeResponse(final StreamInput in) throws IOException {
            super(in);
            totalShards = in.readVInt();
            successfulShards = in.readVInt();
            failedShards = in.readVInt();
            shardFailures = in.readCollectionAsList(
                    DefaultShardOperationFailedException::readShardOperationFailed);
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

        /**
         * Wraps the possibly null context so callers test for presence instead of checking null.
         */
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
