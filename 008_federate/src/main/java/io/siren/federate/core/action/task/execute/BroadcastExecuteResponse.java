/*
 * Holds the outcome of a task broadcast to shards: the shard counts, the shard failures and one
 * ShardExecuteResponse per shard that succeeded, each carrying a task report of type C. Reading
 * and writing go through FederateBroadcastResponse, with readShards supplying the per-shard
 * reader.
 */
package io.siren.federate.core.action.task.execute;

import io.siren.federate.core.action.task.FederateBroadcastResponse;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.shard.ShardId;

/**
 * Collects one task report from each shard that ran the task.
 */
public class BroadcastExecuteResponse<C extends TaskReport>
        extends FederateBroadcastResponse<C, BroadcastExecuteResponse.ShardExecuteResponse<C>> {

    public BroadcastExecuteResponse(StreamInput in) throws IOException {
        super(in);
    }

    public BroadcastExecuteResponse(int totalShards, int successfulShards, int failedShards,
                                    List<DefaultShardOperationFailedException> shardFailures,
                                    List<ShardExecuteResponse<C>> shardResponses) {
        // Skipped shards are always reported as 0 for a task run.
        super(totalShards, successfulShards, failedShards, 0, shardFailures);
        addShardResponses(shardResponses);
    }

    @Override
    protected List<ShardExecuteResponse<C>> readShards(StreamInput in) throws IOException {
        // Each shard entry is rebuilt with the ShardExecuteResponse stream constructor; the report
        // type C is not checked when it is read.
        return in.readCollectionAsList(ShardExecuteResponse::new);
    }

    /**
     * The report of the task run on one shard.
     */
    public static class ShardExecuteResponse<C extends TaskReport> extends FederateBroadcastResponse.ShardResponse<C> {

        /**
         * Built with the shard id only; the caller sets the report afterwards, as
         * ExecuteTaskHandler does with setTaskReport.
         */
        public ShardExecuteResponse(ShardId shardId) {
            super(shardId);
        }

        public ShardExecuteResponse(StreamInput in) throws IOException {
            super(in);
        }
    }
}
