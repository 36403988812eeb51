/*
 * Response of a search task broadcast across shards: it carries the per-shard TaskReport results
 * and failures through BroadcastExecuteResponse and exposes their aggregate as an output row
 * count.
 */
package io.siren.federate.core.action.task.search;

import io.siren.federate.core.action.task.execute.BroadcastExecuteResponse;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * The reports of the search task on each shard.
 */
public class SearchTaskResponse extends BroadcastExecuteResponse<TaskReport> {

    public SearchTaskResponse(StreamInput in) throws IOException {
        // Rebuilds the response from a stream; all decoding is done by BroadcastExecuteResponse.
        super(in);
    }

    public SearchTaskResponse(int totalShards, int successfulShards, int failedShards,
                              List<DefaultShardOperationFailedException> shardFailures,
                              List<ShardExecuteResponse<TaskReport>> shardResponses) {
        super(totalShards, successfulShards, failedShards, shardFailures, shardResponses);
    }

    /**
     * The number of rows the shards wrote to the output.
     */
    public long getOutputCount() {
        // The count is the parent's task count over the shard reports; no separate counter is kept
        // here.
        return getTaskCount();
    }
}
