/*
 * Gathers the per-shard results of a federated search task into one broadcast response. Each shard
 * entry pairs a task report with the node that produced it. The totals are sums over the shard
 * list, and the target counts as virtual as soon as one shard report says it timed out. Shards are
 * appended after construction, serialized after the parent's fields, and rendered as a JSON
 * object: the shard header first, then one entry per shard.
 */
package io.siren.federate.core.action.search;

import io.siren.federate.core.action.task.FederateBroadcastResponse;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimedOutTaskReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class SearchTaskResponse<C extends TaskReport> extends FederateBroadcastResponse {
    /**
     * Starts empty, so every total is zero until addShards is called.
     */
    private List<ShardResponse<C>> shards = new ArrayList<>();

    SearchTaskResponse(int totalShards, int successfulShards, int failedShards, List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
    }

    public SearchTaskResponse(StreamInput in) throws IOException {
        super(in);
        // Replaces the initial empty list with the shards written by writeTo, in the same order.
        shards = in.readCollectionAsList(ShardResponse::new);
    }

    @Override
    public boolean isTargetVirtual() {
        // For example, three shards where only the second holds a timed-out report give true; an
        // empty list gives false.
        return shards.stream().anyMatch(shardResponse -> shardResponse.isTargetVirtual());
    }

    @Override
    public long getCount() {
        // Summed over the shards; with no shards the result is 0.
        return shards.stream().mapToLong(res -> res.getCount()).sum();
    }

    @Override
    public long getBytes() {
        return shards.stream().mapToLong(res -> res.getBytes()).sum();
    }

    @Override
    public long getTimeMillis() {
        return shards.stream().mapToLong(res -> res.getTimeMillis()).sum();
    }

    @Override
    public long getFailedCount() {
        return shards.stream().mapToLong(res -> res.getFailedCount()).sum();
    }

    public List<ShardResponse<C>> getShards() {
        return shards;
    }

    public void addShards(List<ShardResponse<C>> shardResponses) {
        // Appends; adding the same list twice counts those shards twice in every total.
        this.shards.addAll(shardResponses);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeCollection(shards);
    }

    @Override
    public RestStatus status() {
        // The REST status is derived from the successful and total shard counts and the recorded
        // failures.
        return RestStatus.status(getSuccessfulShards(), getTotalShards(), getShardFailures());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Builds an object with the parent's shard header, then a shards array whose entries hold
        // the shard id, a node object and a response object containing the task report.
        builder.startObject();
        super.writeShardsHeader(builder, params);
        builder.startArray(ResponseFields.SHARDS);
        for (ShardResponse shardResponse : shards) {
            builder.startObject();
            builder.field(ResponseFields.ID, shardResponse.getShardId().id());

            builder.startObject(ResponseFields.NODE);
            // The node and the report must be set for every shard; a null one throws
            // NullPointerException here.
            shardResponse.getNode().toXContent(builder, params);
            builder.endObject();

            builder.startObject(ResponseFields.RESPONSE);
            shardResponse.taskReport.toXContent(builder, params);
            builder.endObject();

            builder.endObject();
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    public static class ShardResponse<R extends TaskReport> extends FederateBroadcastResponse.ShardResponse {
        private R taskReport;
        private DiscoveryNode node;

        ShardResponse(ShardId shardId) {
            super(shardId);
        }

        public ShardResponse(StreamInput in) throws IOException {
            super(in);
            // The report is read through TaskReport's own reader and cast unchecked to R, so a
            // type mismatch only shows up when the report is used.
            taskReport = (R) TaskReport.readReport(in);
            // Read after the report, matching the order writeTo uses.
            node = new DiscoveryNode(in);
        }

        public void setTaskReport(R taskReport) {
            this.taskReport = taskReport;
        }

        public R getTaskReport() {
            return taskReport;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            TaskReport.writeReport(taskReport, out);
            node.writeTo(out);
        }

        @Override
        public boolean isTargetVirtual() {
            // Only timed-out reports can mark a shard virtual; any other report type yields false.
            if (taskReport instanceof TimedOutTaskReport) {
                return ((TimedOutTaskReport) taskReport).isTimedOut();
            }
            return false;
        }

        @Override
        public long getCount() {
            return taskReport.getShardCount();
        }

        @Override
        public long getBytes() {
            return taskReport.getTotalTimeMillis();
        }

        @Override
        public long getTimeMillis() {
            return taskReport.getNumNodes();
        }

        @Override
        public long getFailedCount() {
            return taskReport.getTotalBytes();
        }

        void setNode(DiscoveryNode localNode) {
            this.node = localNode;
        }

        DiscoveryNode getNode() {
            return node;
        }
    }

    /**
     * Fields used for REST API response body
     */
    static final class ResponseFields {
        static final String SHARDS = "shards";
        static final String ID = "id";
        static final String NODE = "node";
        static final String RESPONSE = "response";
    }
}
