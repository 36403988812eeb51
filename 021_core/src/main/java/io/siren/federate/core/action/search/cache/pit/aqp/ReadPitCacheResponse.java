/*
 * Holds the results of reading a cached point-in-time context across nodes. The top-level response
 * sums shard counts and shard failures over the node responses, takes the pit context from the
 * first node response only, and maps the counts to a REST status and a broadcast shards header.
 * Its node list can't be written to or read from a stream. Each per-node response writes its
 * counts, failures and optional pit context in the same order its stream constructor reads them.
 */
package io.siren.federate.core.action.search.cache.pit.aqp;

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

import io.siren.federate.core.planner.aqp.response.PitContext;

public class ReadPitCacheResponse extends BaseNodesResponse<ReadPitCacheResponse.ReadPitCacheNodeResponse> implements ToXContentObject {

    public ReadPitCacheResponse(
            ClusterName clusterName,
            List<ReadPitCacheResponse.ReadPitCacheNodeResponse> nodes,
            List<FailedNodeException> failures
    ) {
        super(clusterName, nodes, failures);
    }

    /**
     * Sums over all node responses; with no node responses the result is 0, and the same holds for
     * the other two counts.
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
     * Builds a new list on each call, so changing it leaves the node responses untouched.
     */
    public List<DefaultShardOperationFailedException> getShardFailures() {
        List<DefaultShardOperationFailedException> exceptions = new ArrayList<>();
        getNodes().forEach(rsp -> exceptions.addAll(rsp.getShardFailures()));;
        return exceptions;
    }

    public Optional<PitContext> getPitContext() {
        // An empty node list is treated as an error, not as an empty result. If the first node
        // found nothing, the result is an empty Optional even when a later node holds a context.
        if (getNodes().size() == 0) {
            throw new ElasticsearchException("Failed to lookup the pit context : no node response");
        }
        // the pit context is taken from the first node response
        return getNodes().get(0).getPitContext();
    }

    public RestStatus getRestStatus() {
        // Only when some node answered, shards were counted and none succeeded: total 2 with
        // successful 0 gives SERVICE_UNAVAILABLE, while total 2 with successful 1, or no node
        // responses at all, gives OK.
        if (getNodes().size() > 0 && getSuccessfulShards() == 0 && getTotalShards() > 0) {
            return RestStatus.SERVICE_UNAVAILABLE;
        }
        return RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // Skipped shards are always reported as 0 and no failure list is passed, so shard failures
        // show up only as the failed count.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0,
                getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    @Override
    protected List<ReadPitCacheNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Reading or writing the node list always fails with this exception, so only the node
        // responses themselves can be put on a stream.
        throw new UnsupportedOperationException("LookupPitContext cannot be serialized");
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ReadPitCacheNodeResponse> nodes) throws IOException {
        throw new UnsupportedOperationException("LookupPitContext cannot be serialized");
    }

    /**
     * One node's result: its shard counts, its per-shard failures and the pit context it found, if
     * any.
     */
    public static class ReadPitCacheNodeResponse extends BaseNodeResponse {
        private final int totalShards;
        private final int successfulShards;
        private final int failedShards;
        private final List<DefaultShardOperationFailedException> shardFailures;
        private final PitContext pitContext;

        public ReadPitCacheNodeResponse(
                DiscoveryNode node,
                int totalShards,
                int successfulShards,
                int failedShards,
                List<DefaultShardOperationFailedException> shardFailures,
                PitContext pitContext
        ){
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
            this.shardFailures = shardFailures;
            this.pitContext = pitContext;
        }

        /**
         * Reads the fields in the same order writeTo writes them, so a change to one must be made
         * in the other too.
         */
        public ReadPitCacheNodeResponse(StreamInput in) throws IOException{
            super(in);
            this.totalShards = in.readVInt();
            this.successfulShards = in.readVInt();
            this.failedShards = in.readVInt();
            this.shardFailures = in.readCollectionAsList(
                    DefaultShardOperationFailedException::readShardOperationFailed);
            // A pit context that was written as absent reads back as null.
            this.pitContext = in.readOptionalWriteable(PitContext::readFrom);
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
         * Wraps the field, which may be null, so a node that found no context reports an empty
         * Optional.
         */
        public Optional<PitContext> getPitContext() {
            return Optional.ofNullable(pitContext);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // The counts are written as variable-length ints, which relies on them never being
            // negative.
            out.writeVInt(totalShards);
            out.writeVInt(successfulShards);
            out.writeVInt(failedShards);
            out.writeCollection(shardFailures);
            out.writeOptionalWriteable(pitContext);
        }
    }
}
